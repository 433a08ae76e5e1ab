package com.evtetec.universal;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Structure-chunk readiness check: before a heavy structure-generation
 * operation touches blocks in a region, confirm every chunk in its footprint
 * is already built. If a chunk is missing, the operation would stall on
 * on-demand chunk generation — exactly the cost the caller is trying to
 * protect against.
 *
 * <p>Uses {@code getChunkNow} so a check never blocks; every chunk that is
 * not yet FULL gets a ticket so it loads in the background.
 */
public final class UniversalChunkGuard {
    public static final AtomicLong TOTAL_STALLS_PREVENTED = new AtomicLong();
    public static final AtomicLong TOTAL_ASYNC_TICKETS_ISSUED = new AtomicLong();
    public static final AtomicLong TOTAL_CHECKS = new AtomicLong();
    private static final AtomicLong LAST_LOGGED = new AtomicLong();

    private UniversalChunkGuard() {
    }

    /**
     * Check whether every chunk in the given footprint is already built,
     * requesting every missing one.
     *
     * @return {@code true} if all chunks are present and built / {@code false} if any are missing
     */
    public static boolean checkAndPrefetchFootprint(ServerLevel serverLevel, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        ServerChunkCache cache = serverLevel.getChunkSource();
        boolean allReady = true;

        // Bounds are inclusive on both axes: min 0 and max 1 covers 4 chunks.
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                ChunkAccess chunk = cache.getChunkNow(cx, cz);

                // If this chunk is not generated or not in the right status -> request it asynchronously
                if (chunk == null || chunk.getPersistedStatus() != ChunkStatus.FULL) {
                    allReady = false;
                    // Issue a ticket so the chunk is loaded/generated in the background
                    cache.addTicketWithRadius(TicketType.UNKNOWN, new ChunkPos(cx, cz), 1);
                    TOTAL_ASYNC_TICKETS_ISSUED.incrementAndGet();
                }
            }
        }

        // Checks are counted only on failure here, unlike isChunkReadyNow, which counts every
        // call.
        if (!allReady) {
            TOTAL_CHECKS.incrementAndGet();
            TOTAL_STALLS_PREVENTED.incrementAndGet();
            return false; // Abort the placement attempt this tick; chunks will be ready soon
        }

        return true;
    }


    /**
     * Quick O(1) check if the chunk at the given coordinates is loaded and full.
     * Uses getChunkNow to check but does NOT do radius iterations to avoid overhead.
     */
    public static boolean isChunkReadyNow(ServerLevel level, int chunkX, int chunkZ) {
        ServerChunkCache cache = level.getChunkSource();
        ChunkAccess chunk = cache.getChunkNow(chunkX, chunkZ);

        TOTAL_CHECKS.incrementAndGet();

        if (chunk != null && chunk.getPersistedStatus() == ChunkStatus.FULL) {
            report();
            return true;
        }

        // Fallthrough: not ready. Let it grow async (add a ticket) but the
        // caller should wait.
        report();
        cache.addTicketWithRadius(TicketType.UNKNOWN, new ChunkPos(chunkX, chunkZ), 1);
        TOTAL_ASYNC_TICKETS_ISSUED.incrementAndGet();
        TOTAL_STALLS_PREVENTED.incrementAndGet();
        report();
        return false;
    }

    private static void report() {
        long checks = TOTAL_CHECKS.get();
        // Logging starts at 50 checks and then at most once per 50 further checks; the
        // compareAndSet lets only one thread log a given window.
        if (checks < 50) return;
        long last = LAST_LOGGED.get();
        if (last < checks - 50 && LAST_LOGGED.compareAndSet(last, checks)) {
            long prevented = TOTAL_STALLS_PREVENTED.get();
            EvteTecOptimization.LOGGER.info("[Structure OMG ChunkGuard] {} checks, {} stalls prevented, {} async tickets, {} % ready",
                    checks, prevented,
                    TOTAL_ASYNC_TICKETS_ISSUED.get(),
                    Math.round((checks - prevented) * 100.0 / checks));
        }
    }


}
