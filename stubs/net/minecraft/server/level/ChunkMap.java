// Stand-in for the game (Minecraft): ChunkMap, only the members the mod uses.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

public class ChunkMap {
    /** The chunk holders by ChunkPos.pack. */
    public final Long2ObjectMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();

    public ChunkHolder getUpdatingChunkIfPresent(long pos) { return holders.get(pos); }

    public final DistanceManager distanceManager = new DistanceManager();

    public DistanceManager getDistanceManager() { return distanceManager; }

    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();

    private final Long2LongMap nextChunkSaveTime = new Long2LongOpenHashMap();

    private final Int2ObjectMap<Object> entityMap = new Int2ObjectOpenHashMap<>();

    public int serverViewDistance;

    /**
     * Ignores the player here; the game clamps the player's requested view distance to the
     * server's.
     */
    private int getPlayerViewDistance(ServerPlayer player) { return serverViewDistance; }
}
