// Stand-in for the game (Minecraft): ChunkHolder, only the members the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.ChunkPos;

public class ChunkHolder {
    public ChunkAccess latestChunk;
    /** The status last asked of scheduleChunkGenerationTask. */
    public ChunkStatus scheduledStatus;

    public ChunkAccess getLatestChunk() { return latestChunk; }

    public void scheduleChunkGenerationTask(ChunkStatus status, ChunkMap map) {
        // Only records the status here; the game also schedules the generation work.
        scheduledStatus = status;
    }

    public ChunkPos pos;

    public ChunkPos getPos() { return pos; }
}
