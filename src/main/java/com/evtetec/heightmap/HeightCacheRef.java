/*
 * Holds a reusable 8192-slot long-to-int height table bound to one generator, RandomState and
 * range. Long.MIN_VALUE marks an empty key, and reset rebinds that context and empties every slot,
 * so no entry outlives the context it was computed for.
 */
package com.evtetec.heightmap;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.RandomState;

public final class HeightCacheRef {
    public static final int L1_SIZE = 8192;
    public Object generator;
    public RandomState rs;
    public long range;
    public final long[] keys = new long[L1_SIZE];
    public final int[] values = new int[L1_SIZE];

    public HeightCacheRef() {
        Arrays.fill(keys, Long.MIN_VALUE);
    }

    public void reset(Object newGen, RandomState newRs, long newRange) {
        this.generator = newGen;
        this.rs = newRs;
        this.range = newRange;
        Arrays.fill(keys, Long.MIN_VALUE);
    }
}
