package com.evtetec.opt;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Checks whether the chunks under a rectangle are loaded with FULL status; chunks that are
 * not can be requested by ticket, so a later call may find them ready.
 */
public final class ChunkReadiness {

    private ChunkReadiness() {}

    /**
     * True when every chunk intersecting (min..max ± margin) is loaded and FULL. With
     * {@code request}, every chunk that isn't ready gets a FULL ticket; without it, the
     * check stops at the first chunk that isn't ready. A failure while reading answers true.
     */
    public static boolean ready(ServerLevel level, int minX, int minZ, int maxX, int maxZ,
                                int margin, boolean request) {
        // Arithmetic shift by 4 divides by 16 rounding towards negative infinity, so -1 maps to
        // chunk -1; e.g. min 10, max 40, margin 8 covers x chunks 0 to 3.
        int cx0 = (Math.min(minX, maxX) - margin) >> 4;
        int cx1 = (Math.max(minX, maxX) + margin) >> 4;
        int cz0 = (Math.min(minZ, maxZ) - margin) >> 4;
        int cz1 = (Math.max(minZ, maxZ) + margin) >> 4;
        boolean all = true;
        try {
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) {
                    LevelChunk lc = level.getChunkSource().getChunkNow(cx, cz);
                    // A chunk that is loaded but not yet at FULL status counts as not ready just
                    // like a missing one.
                    if (lc == null || !lc.getFullStatus().isOrAfter(FullChunkStatus.FULL)) {
                        all = false;
                        if (!request) {
                            return false;
                        }
                        requestChunk(level, cx, cz);
                    }
                }
            }
            return all;
        } catch (RuntimeException e) {
            // Reading errors answer ready so a caller waiting on this check is never blocked
            // forever by them.
            return true;
        }
    }

    private static void requestChunk(ServerLevel level, int cx, int cz) {
        try {
            // The ticket is added without a matching removal here, so the requested chunk stays
            // loaded at FULL level.
            level.getChunkSource().addTicket(
                    new Ticket(TicketType.UNKNOWN, ChunkLevel.byStatus(ChunkStatus.FULL)),
                    new ChunkPos(cx, cz));
            OmgOpt.CHUNK_REQUESTED.incrementAndGet();
        } catch (RuntimeException e) {}
    }

}
