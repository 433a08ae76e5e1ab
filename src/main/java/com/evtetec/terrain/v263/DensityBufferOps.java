package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;

/**
 * Elementwise kernels that work directly on the backing {@code float[]} of a {@link DensityBuffer},
 * plus sampled bit-exact verification against a reference result. A mismatch switches the kernels off
 * for the rest of the run.
 */
public final class DensityBufferOps {
    private static final String P = "structure_omg_optimization.terrain.";
    /** Off unless the system property is set. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "density_buf_fast");
    /** Verify every dispatch instead of only the sampled ones. */
    public static final boolean VERIFY = Boolean.getBoolean(P + "density_buf_fast.verify")
            || Boolean.getBoolean(P + "density_buf_fast.check_all");
    /**
     * Test plant: flips the lowest bit of the first compared element, so verification must report a
     * mismatch and switch the kernels off.
     */
    public static final boolean PLANT = "density_buf_fast".equals(System.getProperty(P + "plant"));
    /** Each thread verifies its first dispatches, afterwards one in every {@code CHECK_MASK + 1}. */
    private static final int CHECK_FIRST_LOCAL = (int) RefereeDiet.first(32L, 8L);
    /**
     * CHECK_MASK is a power of two minus one, so (count & CHECK_MASK) == 0 picks every
     * power-of-two-th dispatch; a value that is not a power of two would skew the spacing.
     */
    private static final int CHECK_MASK = (int) (RefereeDiet.every(1024L, 4096L) - 1L);

    /**
     * Run counters. {@code CALLS} is tallied from a per-thread count (once on the first call, then in
     * steps of 1024) rather than incremented on every dispatch.
     */
    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /**
     * Volatile so a switch-off on one thread is seen by all; a race may let two threads both log,
     * which only duplicates the report.
     */
    private static volatile boolean off;
    /** Per-thread dispatch count. */
    private static final ThreadLocal<int[]> LOCAL_CNT = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Static utility; never instantiated.
     */
    private DensityBufferOps() {}

    /** Whether the kernels are enabled and have not been switched off. */
    public static boolean active() {
        return ENABLED && !off;
    }

    /**
     * Counts this thread's dispatch and returns whether it should be verified.
     */
    public static boolean recordAndShouldCheck() {
        // The counter is a one-element array so it can be bumped in place without boxing or a
        // second ThreadLocal set.
        int[] counter = LOCAL_CNT.get();
        int count = ++counter[0];
        if (count == 1) {
            CALLS.increment();
        } else if ((count & 1023) == 0) {
            CALLS.add(1024);
        }
        // VERIFY and PLANT force a check on every call; otherwise the first CHECK_FIRST_LOCAL
        // calls and then the masked ones are checked.
        return VERIFY || PLANT || count <= CHECK_FIRST_LOCAL || (count & CHECK_MASK) == 0;
    }

    /**
     * Compares the fast result with the reference word for word; on a mismatch switches off, reports,
     * and copies the reference values over the fast buffer.
     */
    public static void verify(String op, DensityBuffer fast, DensityBuffer ref) {
        float[] fastVals = ((DensityBufferAccessor) fast).evteTec$values();
        float[] refVals = ((DensityBufferAccessor) ref).evteTec$values();
        // Only the fast buffer's size bounds the loop; the reference array must hold at least that
        // many values.
        int size = ((DensityBufferAccessor) fast).evteTec$size();
        CHECKS.increment();
        for (int i = 0; i < size; i++) {
            // Raw bits make the check bit-exact: -0.0 and 0.0 differ, and NaNs compare by payload
            // rather than never being equal.
            int fastBits = Float.floatToRawIntBits(fastVals[i]);
            if (PLANT && i == 0) fastBits ^= 1;
            int refBits = Float.floatToRawIntBits(refVals[i]);
            if (fastBits != refBits) {
                MISMATCHES.increment();
                // Only the first mismatch of the run logs; later ones are counted but stay quiet.
                if (!off) {
                    off = true;
                    EvteTecOptimization.LOGGER.error(
                        "[Structure OMG density_buf_fast] {} DIFFERS at idx {} (fast={} [0x{}] vs ref={} [0x{}]); "
                            + "switched OFF for this run",
                        op, i,
                        Float.intBitsToFloat(fastBits), Integer.toHexString(fastBits),
                        refVals[i], Integer.toHexString(refBits));
                }
                // The whole buffer is overwritten with the reference, so callers keep correct
                // output even after a mismatch.
                System.arraycopy(refVals, 0, fastVals, 0, size);
                return;
            }
        }
    }

    /**
     * Compares a fillCell snapshot, laid out z, x, y in order, against the reference values at the
     * matching positions; on a mismatch switches off and reports. Nothing is copied back.
     */
    public static void verifyCell(float[] fastSnap, float[] refVals,
                                  int baseZ, int xStart, int yOff, int sizeX, int sizeY,
                                  int minX, int maxX, int ny, int minZ, int maxZ) {
        CHECKS.increment();
        int pos = 0;
        for (int dz = minZ; dz <= maxZ; dz++) {
            // Reference layout is z, then x, then y, so a cell at (z, x) starts ((z * sizeX) + x)
            // * sizeY; yOff selects the first y of the cell. Example: sizeX 16, sizeY 384, z 1, x
            // 2, yOff 0 gives 6912.
            int rowIdx = ((baseZ + dz) * sizeX + xStart) * sizeY + yOff;
            for (int dx = minX; dx <= maxX; dx++) {
                for (int k = 0; k < ny; k++) {
                    int fastBits = Float.floatToRawIntBits(fastSnap[pos]);
                    if (PLANT && pos == 0) fastBits ^= 1;
                    float refVal = refVals[rowIdx + k];
                    int refBits = Float.floatToRawIntBits(refVal);
                    if (fastBits != refBits) {
                        MISMATCHES.increment();
                        if (!off) {
                            off = true;
                            EvteTecOptimization.LOGGER.error(
                                "[Structure OMG density_buf_fast] fillCell DIFFERS at pos {} (fast={} [0x{}] vs "
                                    + "ref={} [0x{}]); switched OFF for this run",
                                pos, Float.intBitsToFloat(fastBits), Integer.toHexString(fastBits),
                                refVal, Integer.toHexString(refBits));
                        }
                        // Unlike verify, nothing is copied back here; the caller must handle the
                        // snapshot itself.
                        return;
                    }
                    pos++;
                }
                // Next x in the same z row is exactly one column of sizeY values further on.
                rowIdx += sizeY;
            }
        }
    }

    // ---- elementwise DensityBuffer kernels (dst op= src, or dst op= constant) ----

    public static void add(DensityBuffer dst, DensityBuffer src) {
        float[] dstVals = ((DensityBufferAccessor) dst).evteTec$values();
        float[] srcVals = ((DensityBufferAccessor) src).evteTec$values();
        int size = ((DensityBufferAccessor) dst).evteTec$size();
        for (int i = 0; i < size; i++) dstVals[i] += srcVals[i];
    }

    public static void sub(DensityBuffer dst, DensityBuffer src) {
        float[] dstVals = ((DensityBufferAccessor) dst).evteTec$values();
        float[] srcVals = ((DensityBufferAccessor) src).evteTec$values();
        int size = ((DensityBufferAccessor) dst).evteTec$size();
        for (int i = 0; i < size; i++) dstVals[i] -= srcVals[i];
    }

    public static void mul(DensityBuffer dst, DensityBuffer src) {
        float[] dstVals = ((DensityBufferAccessor) dst).evteTec$values();
        float[] srcVals = ((DensityBufferAccessor) src).evteTec$values();
        int size = ((DensityBufferAccessor) dst).evteTec$size();
        for (int i = 0; i < size; i++) dstVals[i] *= srcVals[i];
    }

    /**
     * count must not exceed either array's length; with equal values dst keeps its own, and a NaN
     * in src or dst never replaces dst.
     */
    public static void minArrays(float[] dst, float[] src, int count) {
        for (int i = 0; i < count; i++) {
            float value = src[i];
            if (value < dst[i]) dst[i] = value;
        }
    }

    public static void min(DensityBuffer dst, DensityBuffer src) {
        minArrays(((DensityBufferAccessor) dst).evteTec$values(),
            ((DensityBufferAccessor) src).evteTec$values(),
            ((DensityBufferAccessor) dst).evteTec$size());
    }

    public static void maxArrays(float[] dst, float[] src, int count) {
        for (int i = 0; i < count; i++) {
            float value = src[i];
            if (value > dst[i]) dst[i] = value;
        }
    }

    public static void max(DensityBuffer dst, DensityBuffer src) {
        maxArrays(((DensityBufferAccessor) dst).evteTec$values(),
            ((DensityBufferAccessor) src).evteTec$values(),
            ((DensityBufferAccessor) dst).evteTec$size());
    }

    public static void constAdd(DensityBuffer dst, float c) {
        float[] dstVals = ((DensityBufferAccessor) dst).evteTec$values();
        int size = ((DensityBufferAccessor) dst).evteTec$size();
        for (int i = 0; i < size; i++) dstVals[i] += c;
    }

    public static void constMul(DensityBuffer dst, float c) {
        float[] dstVals = ((DensityBufferAccessor) dst).evteTec$values();
        int size = ((DensityBufferAccessor) dst).evteTec$size();
        for (int i = 0; i < size; i++) dstVals[i] *= c;
    }

    /**
     * A NaN constant never compares true, so dst is left unchanged.
     */
    public static void constMinArray(float[] dst, float c, int count) {
        for (int i = 0; i < count; i++) {
            if (c < dst[i]) dst[i] = c;
        }
    }

    public static void constMin(DensityBuffer dst, float c) {
        constMinArray(((DensityBufferAccessor) dst).evteTec$values(), c,
            ((DensityBufferAccessor) dst).evteTec$size());
    }

    public static void constMaxArray(float[] dst, float c, int count) {
        for (int i = 0; i < count; i++) {
            if (c > dst[i]) dst[i] = c;
        }
    }

    public static void constMax(DensityBuffer dst, float c) {
        constMaxArray(((DensityBufferAccessor) dst).evteTec$values(), c,
            ((DensityBufferAccessor) dst).evteTec$size());
    }
}
