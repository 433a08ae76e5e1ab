// Stand-in for the game (Minecraft): ChunkLevel, only the members the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkLevel {
    /** Chunks at this ticket level or below are FULL. */
    private static final int FULL_LEVEL = 33;

    /** The status a chunk at this level is generated to; the stand-in knows no status below FULL. */
    public static ChunkStatus generationStatus(int level) {
        return level <= FULL_LEVEL ? ChunkStatus.FULL : null;
    }

    /** Blocks tick one level inside FULL. */
    public static boolean isBlockTicking(int level) { return level < FULL_LEVEL; }

    /** The ticket level that loads a chunk to this status; the stand-in knows FULL only. */
    public static int byStatus(ChunkStatus status) { return FULL_LEVEL; }
}
