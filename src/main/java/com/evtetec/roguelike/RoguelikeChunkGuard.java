package com.evtetec.roguelike;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Chunk-safety gate for Roguelike Dungeons block placement.
 *
 * <p>This uses <b>defer and retry</b>: if all chunks a region touches are loaded, the caller may
 * proceed; otherwise the missing chunks are prefetched asynchronously without blocking the server and
 * the caller retries later.</p>
 */
public class RoguelikeChunkGuard {

    /** Counter: how many ticks were deferred due to unready chunks. */
    public static final AtomicLong DEFERRED_TICKS = new AtomicLong();

    /** Counter: how many generations were executed with all chunks ready. */
    public static final AtomicLong READY_GENERATIONS = new AtomicLong();

    /** Counter: how many async prefetch requests were issued. */
    public static final AtomicLong ASYNC_PREFETCH_COUNT = new AtomicLong();

    /**
     * Interface for chunk readiness checking and asynchronous prefetch.
     */
    public interface ChunkReadyChecker {
        /**
         * Check whether a chunk is loaded right now.
         *
         * @param chunkX chunk X coordinate (world-block X >> 4)
         * @param chunkZ chunk Z coordinate (world-block Z >> 4)
         * @return {@code true} if the chunk is ready
         */
        boolean isChunkLoadedNow(int chunkX, int chunkZ);

        /**
         * Request that a chunk be loaded <b>asynchronously</b>. Must not block the current thread.
         *
         * @param chunkX chunk X coordinate
         * @param chunkZ chunk Z coordinate
         */
        void requestAsyncChunkLoad(int chunkX, int chunkZ);
    }

    /**
     * Core entry point: check whether all chunks overlapping the given block region are loaded.
     *
     * <p>If all chunks are ready, return {@code true}; the caller may proceed.</p>
     *
     * <p>If any chunk is missing, issue {@link ChunkReadyChecker#requestAsyncChunkLoad} for
     * the missing chunks and return {@code false}; the caller must not block and must
     * retry on a later tick.</p>
     *
     * @param minBlockX minimum world-X block coordinate
     * @param minBlockZ minimum world-Z block coordinate
     * @param maxBlockX maximum world-X block coordinate
     * @param maxBlockZ maximum world-Z block coordinate
     * @param checker  chunk readiness checker
     * @return whether all chunks are ready
     */
    public static boolean checkAndPrefetch(
            int minBlockX, int minBlockZ,
            int maxBlockX, int maxBlockZ,
            ChunkReadyChecker checker
    ) {
        // Convert block coordinates to chunk coordinates (floor division by 16)
        int minChunkX = minBlockX >> 4;
        // An arithmetic shift floors for negative values too. For example, block -1 falls in chunk
        // -1, not 0.
        int maxChunkX = maxBlockX >> 4;
        int minChunkZ = minBlockZ >> 4;
        int maxChunkZ = maxBlockZ >> 4;

        // The loop does not stop at the first missing chunk, so every missing chunk in the region
        // is requested in the same call.
        boolean allReady = true;

        // Iterate over all overlapping chunks
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            // If min is greater than max on either axis, no chunks are visited and the result is
            // true, counted as ready.
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (!checker.isChunkLoadedNow(cx, cz)) {
                    allReady = false;
                    // Issue an async load request; do not block.
                    checker.requestAsyncChunkLoad(cx, cz);
                    // This counts one request per missing chunk per call. A chunk that is still
                    // loading is requested, and counted, again on each retry.
                    ASYNC_PREFETCH_COUNT.incrementAndGet();
                }
            }
        }

        if (allReady) {
            READY_GENERATIONS.incrementAndGet();
            return true;
        } else {
            DEFERRED_TICKS.incrementAndGet();
            return false;
        }
    }
}
