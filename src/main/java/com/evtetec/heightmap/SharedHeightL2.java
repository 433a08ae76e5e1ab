/*
 * Caches column heights process-wide in 32768 long slots bound to one generator, RandomState and
 * range, compared by identity. Each slot packs the biased x, z, type ordinal, height and an
 * occupied flag into one long, written with setOpaque and read with getOpaque, so a reader sees a
 * whole entry without taking a lock. put replaces the active table with an empty one when its
 * context differs, while get misses for any context but the active one. Colliding puts overwrite
 * each other, and inputs outside the packable ranges are neither stored nor looked up.
 */
package com.evtetec.heightmap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.LongAdder;

public final class SharedHeightL2 {

    private static final int SIZE = 1 << 15;
    private static final int MASK = SIZE - 1;

    /**
     * Coordinates from -4194304 to 4194303 fit the 23-bit fields, heights from -2048 to 2047 fit
     * the 12-bit field, and type ordinals must be 0 to 7.
     */
    private static final int COORD_BIAS = 1 << 22;
    private static final int COORD_LIMIT = (1 << 23) - 1;
    private static final int HEIGHT_BIAS = 1 << 11;
    private static final int HEIGHT_LIMIT = (1 << 12) - 1;

    private static final VarHandle LONG_ARR =
        MethodHandles.arrayElementVarHandle(long[].class);

    private static final class Table {
        final Object gen;
        final Object rs;
        final long range;
        final long[] slots = new long[SIZE];

        Table(Object gen, Object rs, long range) {
            this.gen = gen;
            this.rs = rs;
            this.range = range;
        }
    }

    private static volatile Table active;

    public static final LongAdder HITS = new LongAdder();

    private SharedHeightL2() {}

    private static Table tableFor(Object gen, Object rs, long range) {
        Table t = active;
        if (t != null && t.gen == gen && t.rs == rs && t.range == range) {
            return t;
        }
        synchronized (SharedHeightL2.class) {
            t = active;
            // The context is checked again under the lock, so concurrent puts for a new context
            // build a single table instead of replacing each other's.
            if (t == null || t.gen != gen || t.rs != rs || t.range != range) {
                t = new Table(gen, rs, range);
                active = t;
            }
            return t;
        }
    }

    private static int slot(int x, int z, int typeOrd) {
        // The three products are combined, the high half is folded into the low half, and the
        // result is masked to 15 bits; distinct keys may share a slot.
        int h = (x * 0x9E3779B9) ^ (z * 0x85EBCA6B) ^ (typeOrd * 0xC2B2AE35);
        h ^= h >>> 16;
        return h & MASK;
    }

    public static int get(Object gen, Object rs, long range, int x, int z, int typeOrd) {
        int bx = x + COORD_BIAS;
        int bz = z + COORD_BIAS;
        if ((bx | bz) < 0
                || bx > COORD_LIMIT || bz > COORD_LIMIT
                || (typeOrd & ~0x7) != 0) return Integer.MIN_VALUE;

        Table t = active;
        if (t == null || t.gen != gen || t.rs != rs || t.range != range) {
            return Integer.MIN_VALUE;
        }
        long expectedPrefix = ((long) bx << 41) | ((long) bz << 18) | ((long) typeOrd << 15);
        long entry = (long) LONG_ARR.getOpaque(t.slots, slot(x, z, typeOrd));
        // An empty slot is 0, so its flag bits are zero; the prefix compare masks off the low 15
        // height and flag bits and rejects an entry from a different x, z or type that shares the
        // slot.
        if ((entry & 0x7L) == 0 || (entry & ~0x7FFFL) != expectedPrefix) {
            return Integer.MIN_VALUE;
        }
        HITS.increment();
        // Undoes the packing: height 64 was stored as 2112 in bits 3 to 14, and 2112 - 2048 gives
        // 64 back.
        return (int) ((entry >>> 3) & 0xFFF) - HEIGHT_BIAS;
    }

    public static void put(Object gen, Object rs, long range, int x, int z, int typeOrd, int height) {
        int bx = x + COORD_BIAS;
        int bz = z + COORD_BIAS;
        int bh = height + HEIGHT_BIAS;
        // OR-ing the biased values is negative when any of them is, which rejects coordinates or
        // heights below their ranges in one test.
        if ((bx | bz | bh) < 0
                || bx > COORD_LIMIT || bz > COORD_LIMIT
                || bh > HEIGHT_LIMIT
                || (typeOrd & ~0x7) != 0) return;

        Table t = tableFor(gen, rs, range);
        // Layout: x (23 bits) | z (23 bits) | type (3 bits) | height (12 bits) | occupied flag (3 bits)
        long entry =
            ((long) bx << 41)
            | ((long) bz << 18)
            | ((long) typeOrd << 15)
            | ((long) bh << 3)
            | 1L;
        LONG_ARR.setOpaque(t.slots, slot(x, z, typeOrd), entry);
    }
}
