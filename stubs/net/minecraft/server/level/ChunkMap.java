// Stand-in for the game (Minecraft): ChunkMap, only the members the mod uses.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class ChunkMap {
    /** The chunk holders by ChunkPos.pack. */
    public final Long2ObjectMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();

    public ChunkHolder getUpdatingChunkIfPresent(long pos) { return holders.get(pos); }

    public final DistanceManager distanceManager = new DistanceManager();

    public DistanceManager getDistanceManager() { return distanceManager; }
}
