package com.evtetec.opt;

/**
 * Checks whether any column of a square footprint has a free block at or above a given height,
 * reading each touched chunk only once.
 *
 * <p>The walk is columnar and exits at the first column with a free block.
 */
public final class OreSkyScan {

    /** Cannot decide: a chunk could not be read, or the footprint is too wide, overflows or lies outside the zone. */
    public static final int UNKNOWN = 0;
    /** No column of the footprint has a free block at or above the given height. */
    public static final int NONE = 1;
    /** Some column of the footprint has a free block at or above the given height. */
    public static final int REACHES = 2;

    /** Widest footprint, in chunks per side, that is scanned. */
    public static final int MAX_SIDE = 4;

    private OreSkyScan() {}

    static int ceil(float f) {
        return (int) Math.ceil(f);
    }

    /** Half of (size / 16 * 2 + 1), rounded up. */
    public static int lift(int size) {
        // For example, size 32 gives (4 + 1) / 2 = 2.5, which rounds up to 3.
        float rise = (size / 16.0f * 2.0f + 1.0f) / 2.0f;
        return ceil(rise);
    }

    /** size / 8 rounded up, plus {@link #lift(int)}. */
    public static int half(int size) {
        // For example, size 32 gives 4 + 3 = 7.
        return ceil(size / 8.0f) + lift(size);
    }

    /**
     * Walks the footprint column by column; stops at the first column with a free block.
     *
     * @param x0        lowest x of the footprint
     * @param minY      height a column's first free block must reach
     * @param z0        lowest z of the footprint
     * @param maxRadius the footprint's extent from its origin along x and z; negative means an empty footprint
     */
    public static <R, C> int scan(Source<R, C> src, R region, int x0, int minY, int z0, int maxRadius) {
        if (maxRadius < 0) {
            return NONE;
        }
        // Reject a radius that overflows int coordinates.
        int maxX = x0 + maxRadius, maxZ = z0 + maxRadius;
        // The sum wraps below the origin on overflow. MAX_VALUE is rejected as well, because the
        // loops run with x <= maxX and would never end there.
        if (maxX < x0 || maxZ < z0 || maxX == Integer.MAX_VALUE || maxZ == Integer.MAX_VALUE) {
            return UNKNOWN;
        }

        // Footprint size in chunks.
        int cx0 = x0 >> 4, cz0 = z0 >> 4, cx1 = maxX >> 4, cz1 = maxZ >> 4;
        int sx = cx1 - cx0 + 1, sz = cz1 - cz0 + 1;
        // A footprint wider than MAX_SIDE chunks is answered UNKNOWN, so the cache array holds at
        // most 16 entries.
        if (sx > MAX_SIDE || sz > MAX_SIDE) {
            return UNKNOWN;
        }
        if (!src.inZone(region, x0, z0, maxX, maxZ)) {
            return UNKNOWN;
        }

        if (sx == 1 && sz == 1) {
            // Footprint within a single chunk: no array at all.
            C chunk = src.chunk(region, cx0, cz0);
            if (chunk == null) return UNKNOWN;
            for (int x = x0; x <= maxX; x++) {
                for (int z = z0; z <= maxZ; z++) {
                    // A column counts when its first free y is at or above minY.
                    if (minY <= src.firstFree(chunk, x & 15, z & 15)) {
                        return REACHES;
                    }
                }
            }
            return NONE;
        }

        // Resolve each chunk once, not per block.
        @SuppressWarnings("unchecked")
        C[] chunks = (C[]) new Object[sx * sz];
        for (int x = x0; x <= maxX; x++) {
            // The index is (chunk x offset) × sz + (chunk z − cz0); −cz0 is folded into base so
            // that only the z chunk is added per block.
            int base = ((x >> 4) - cx0) * sz - cz0;
            for (int z = z0; z <= maxZ; z++) {
                int slot = base + (z >> 4);
                C chunk = chunks[slot];
                if (chunk == null) {
                    chunk = src.chunk(region, x >> 4, z >> 4);
                    // One unreadable chunk makes the whole answer UNKNOWN, even if other columns
                    // could have reached.
                    if (chunk == null) return UNKNOWN;
                    chunks[slot] = chunk;
                }
                if (minY <= src.firstFree(chunk, x & 15, z & 15)) {
                    return REACHES;
                }
            }
        }
        return NONE;
    }

    /** The scan's view of the world. Entries keep their natural types so nothing boxes. */
    public interface Source<R, C> {
        /** Is every column in the footprint inside the region's zone? */
        boolean inZone(R region, int minX, int minZ, int maxX, int maxZ);
        /** The chunk at these chunk coordinates, or null when it cannot be read. */
        C chunk(R region, int chunkX, int chunkZ);
        /** The column's first free y at these local coordinates. */
        int firstFree(C chunk, int localX, int localZ);
    }
}
