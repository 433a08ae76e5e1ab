// Stand-in for the game (Minecraft): ChunkLevel, only the members the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkLevel {
    /** Chunks at this ticket level or below are FULL. */
    private static final int FULL_LEVEL = 33;

    /** The status a chunk at this level is generated to: FULL at FULL_LEVEL or below. */
    public static ChunkStatus generationStatus(int level) {
        // This stub throws above 33; the game returns an earlier generation status there.
        if (level > FULL_LEVEL) throw new UnsupportedOperationException("the stand-in knows no level below FULL");
        return ChunkStatus.FULL;
    }

    /** Blocks tick one level inside FULL. */
    public static boolean isBlockTicking(int level) { return level < FULL_LEVEL; }

    /** The ticket level that loads a chunk to this status. */
    public static int byStatus(ChunkStatus status) {
        if (status != ChunkStatus.FULL) throw new UnsupportedOperationException("the stand-in knows no level below FULL");
        return FULL_LEVEL;
    }
}
