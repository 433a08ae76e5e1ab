/*
 * Keeps block heights for 4x4 column cells in a 512-slot direct-mapped table and clamps a
 * structure start height. Each key maps to exactly one slot, so putQuartHeight overwrites whatever
 * shared that slot, and getCachedQuartHeight returns Integer.MIN_VALUE on a miss.
 */
package com.evtetec.heightmap;

import java.util.Arrays;

public class JigsawHeightBoundsGuard {

    private static final int QUART_CACHE_SIZE = 512;

    private final long[] keys = new long[QUART_CACHE_SIZE];
    private final int[] values = new int[QUART_CACHE_SIZE];

    public JigsawHeightBoundsGuard() {
        Arrays.fill(this.keys, Long.MIN_VALUE);
    }

    private static long quartKey(int blockX, int blockZ) {
        int qx = blockX >> 2;
        int qz = blockZ >> 2;
        // Both block coordinates are divided by 4 (rounding toward minus infinity), then packed as
        // x in the high and z in the low 32 bits; blocks (5, -1) and (7, -4) both give cell (1,
        // -1).
        return ((long)qx << 32) | ((long)qz & 0xFFFFFFFFL);
    }

    public int getCachedQuartHeight(int blockX, int blockZ) {
        long key = quartKey(blockX, blockZ);
        // The high bits are folded down before masking to 9 bits, so cells that differ only in x
        // still spread over slots.
        int slot = (int)(key ^ (key >>> 16)) & (QUART_CACHE_SIZE - 1);
        if (this.keys[slot] == key) {
            return this.values[slot];
        }
        return Integer.MIN_VALUE;
    }

    public void putQuartHeight(int blockX, int blockZ, int height) {
        long key = quartKey(blockX, blockZ);
        int slot = (int)(key ^ (key >>> 16)) & (QUART_CACHE_SIZE - 1);
        this.keys[slot] = key;
        this.values[slot] = height;
    }

    public static int getSafeStartHeight(int maxBuildHeight, int minBuildHeight, int estimatedSurface) {
        // Starts 32 above the estimate, capped at maxBuildHeight and floored at minBuildHeight +
        // 64; with min -64 and max 320, surface 100 gives 132, surface 300 gives 320, and surface
        // -50 gives 0.
        int safeStart = estimatedSurface + 32;

        if (safeStart > maxBuildHeight) {
            return maxBuildHeight;
        }

        if (safeStart < minBuildHeight + 64) {
            return minBuildHeight + 64;
        }

        return safeStart;
    }
}
