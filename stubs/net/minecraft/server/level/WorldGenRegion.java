// Stand-in for the game (Minecraft): WorldGenRegion, only the members the mod uses.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {

    /** The chunks of the region by ChunkPos.pack; the write zone is these chunks. */
    public final Map<Long, ChunkAccess> chunks = new HashMap<>();

    public ChunkAccess getChunk(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }

    public boolean isWithinWriteZone(BlockPos pos) { return chunks.containsKey(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4)); }

    /** The game's write check: false (and the write refused) outside the write zone. */
    public boolean ensureCanWrite(BlockPos pos) { return isWithinWriteZone(pos); }

    public ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
}
