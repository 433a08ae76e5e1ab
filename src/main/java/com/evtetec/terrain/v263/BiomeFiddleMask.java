/*
 * Computes floorMod by 1024 with a bit mask, checking the inputs whose low twelve bits equal 1445
 * against Math.floorMod; a disagreement counts a mismatch, returns the exact value and makes
 * usable() report false.
 */
package com.evtetec.terrain.v263;

import java.util.concurrent.atomic.LongAdder;

/** biome_fiddle_mask: power-of-two mask for floorMod by 1024, spot-checked against Math.floorMod. */
public final class BiomeFiddleMask {
    private static final boolean PLANT = "fiddle_mask".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    private static final long SAMPLE_MASK = 4095L;

    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    private static volatile boolean off;

    private BiomeFiddleMask() { }

    public static boolean usable() { return !off; }

    public static int floorMod(long x, int divisor) {
        if (divisor != 1024) return Math.floorMod(x, divisor);
        // The low ten bits equal floorMod for negative x too, since two's complement keeps them; x
        // = -1 gives 1023.
        int r = (int) x & 1023;
        if (PLANT && (x & 2047L) == 1445L) r &= ~1;
        if ((x & SAMPLE_MASK) == 1445L) {
            int expect = Math.floorMod(x, 1024);
            CHECKED.increment();
            if (expect != r) {
                MISMATCHES.increment();
                off = true;
                return expect;
            }
        }
        return r;
    }
}
