package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/**
 * Lazy range choice: the input is sampled first, and a volume that is wholly
 * in range or wholly out of range evaluates only the needed branch directly
 * into the buffer; only a mixed volume evaluates both branches and selects
 * per voxel. Enabled with
 * {@code -Dstructure_omg_optimization.terrain.range_lazy=true} (default off).
 * The caller runs its vanilla body when apply returns false. Single-branch
 * fills are compared raw by int bits against the vanilla body on a
 * {@link RefereeDiet} schedule; one difference switches the run off.
 */
public final class RangeChoiceLazy {
    private static final boolean ENABLED = Boolean.getBoolean("structure_omg_optimization.terrain.range_lazy");
    private static final boolean PLANT = "range_lazy".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    private static final long CHECK_FIRST = RefereeDiet.first(200, 40);
    private static final long CHECK_EVERY = RefereeDiet.every(1024, 4096);

    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder ALL_IN = new LongAdder();
    public static final LongAdder ALL_OUT = new LongAdder();
    public static final LongAdder MIXED = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    public static final LongAdder SKIPPED = new LongAdder();
    private static final AtomicLong SEQ = new AtomicLong();

    private static volatile boolean off;

    private RangeChoiceLazy() {}

    /**
     * Computes the whole RangeChoice value into out; false = vanilla handles
     * it (disabled, off, or an error). The caller passes its vanilla body as
     * the referee's reference.
     */
    public static boolean apply(SamplerContext context, DensityBuffer out, DensityVolume volume,
            DensitySampler input, float min, float max, DensitySampler inRange, DensitySampler outOfRange,
            Runnable vanilla) {
        if (!ENABLED || off) {
            return false;
        }
        try {
            int size = out.size();
            boolean anyIn = false;
            boolean anyOut = false;
            // The input is sampled into a scratch buffer; only its values are read here.
            try (ScopedDensityBuffer in = context.acquireBuffer(volume)) {
                input.sampleVolume(context, in, volume);
                float[] inVals = ((DensityBufferAccessor) in).evteTec$values();
                for (int i = 0; i < size; i++) {
                    float v = inVals[i];
                    // In range means min inclusive, max exclusive; a NaN input counts as out of
                    // range.
                    if (v >= min && v < max) {
                        anyIn = true;
                    } else {
                        anyOut = true;
                    }
                    // Stops once both kinds are seen, because nothing further changes the outcome;
                    // in plant mode the first voxel alone decides, so a mixed volume can be filled
                    // with one branch.
                    if (PLANT || anyIn && anyOut) {
                        break; // mixed volume found; on plant, the first voxel decides alone
                    }
                }
                // Mixed volumes are neither counted in the fill sequence nor checked; only
                // single-branch fills go to the referee.
                if (anyIn && anyOut) {
                    CALLS.increment();
                    MIXED.increment();
                    // Mixed: both branches, selected per voxel by the input value.
                    inRange.sampleVolume(context, out, volume);
                    float[] outVals = ((DensityBufferAccessor) out).evteTec$values();
                    try (ScopedDensityBuffer tmp = context.acquireBuffer(volume)) {
                        outOfRange.sampleVolume(context, tmp, volume);
                        float[] tmpVals = ((DensityBufferAccessor) tmp).evteTec$values();
                        for (int i = 0; i < size; i++) {
                            float v = inVals[i];
                            // This is the negated in-range test written so that a NaN input also
                            // selects the out-of-range branch, matching the scan above.
                            if (!(v >= min) || !(v < max)) {
                                outVals[i] = tmpVals[i];
                            }
                        }
                    }
                    return true;
                }
            }
            if (anyIn) {
                ALL_IN.increment();
                inRange.sampleVolume(context, out, volume);
            } else {
                // Empty volumes end here too.
                ALL_OUT.increment();
                outOfRange.sampleVolume(context, out, volume);
            }
            long n = SEQ.incrementAndGet();
            // skip counts are added one by one for the first 63 fills, then in batches of 64
            if ((n & 63) == 0) {
                CALLS.add(64);
                SKIPPED.add(64);
            } else if (n < 64) {
                CALLS.increment();
                SKIPPED.increment();
            }
            // Fills 1 to CHECK_FIRST are checked, then every fill whose sequence number is a
            // multiple of CHECK_EVERY; that bit test only works if CHECK_EVERY is a power of two.
            if (n <= CHECK_FIRST || (n & (CHECK_EVERY - 1)) == 0) {
                check(out, size, vanilla);
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            // The buffer may hold half a volume; the caller's vanilla body overwrites it.
            fail("range_lazy threw " + e, e);
            return false;
        }
    }

    /** Reruns the vanilla body into out and compares raw int bits. */
    private static void check(DensityBuffer out, int size, Runnable vanilla) {
        float[] outVals = ((DensityBufferAccessor) out).evteTec$values();
        // A copy of the lazy values is taken first, because the vanilla run below overwrites out.
        int[] mine = new int[size];
        for (int i = 0; i < size; i++) {
            mine[i] = Float.floatToRawIntBits(outVals[i]);
        }
        // The vanilla body writes into the same buffer, so once a check has run the game's values
        // stay in out even when they match.
        vanilla.run();
        CHECKED.increment();
        for (int i = 0; i < size; i++) {
            if (Float.floatToRawIntBits(outVals[i]) != mine[i]) {
                MISMATCHES.increment();
                fail("the lazy range choice differs from the game's at voxel " + i + " of " + size
                        + ": lazy " + Float.intBitsToFloat(mine[i]) + ", game " + outVals[i], null);
                return;
            }
        }
    }

    /**
     * Only the first failure is logged; later failures keep the memo off without logging again.
     */
    private static void fail(String why, Throwable t) {
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG range lazy] switched OFF for this run: {}", why, t);
        }
    }
}
