/*
 * Evaluates noise stacks whose layers are all plain PerlinNoise or all SmearedPerlinNoise, in
 * float arithmetic and without those classes' own sampling code. buildPlan reads a stack's layers
 * once, by reflection and accessor casts, into a StackPlan of per-layer tables, offsets,
 * frequencies and amplitudes. evalStackPerlin or evalStackSmeared then takes that plan and a
 * coordinate, scales, wraps if needed and offsets it per layer, and sums the amplitude-weighted
 * single-layer results. shouldCheckCoords picks coordinates by hash, and verify compares a fast
 * result with a reference value; on any difference it returns the reference and sets the shared
 * off flag, which clears active(). The reflected members, the gradient-table check and the
 * counters are static state shared by all plans.
 */
package com.evtetec.terrain.v263;

import net.minecraft.SharedConstants;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.GradientNoise;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NoiseStack;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;
import net.minecraft.world.level.levelgen.synth.SmearedPerlinNoise;

/**
 * Fast evaluation of noise stacks made of plain or smeared Perlin layers, using a
 * precomputed per-stack plan: per-layer offsets, folded permutation tables and
 * float gradient tables. Results can be checked against the reference value and
 * the fast path switches itself off on the first difference.
 */
public final class PerlinGetFast263 {

    /**
     * Prefix shared by every system property key read below; the flags are read once when the
     * class initializes, so changing the properties later has no effect.
     */
    private static final String P = "structure_omg_optimization.terrain.";
    /** Enabled via system property; off by default. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "perlin_get_fast263");
    /** When set, every coordinate is checked against the reference value. */
    public static final boolean CHECK_ALL = Boolean.getBoolean(P + "perlin_get_fast263.check_all");

    /**
     * True only when the plant property equals this exact string; it then makes shouldCheckCoords
     * select every coordinate and makes each stack evaluator add 1.0e-5 to its sum.
     */
    public static final boolean PLANT = "perlin_get263".equals(
            System.getProperty(P + "plant"));

    /** Mask selecting which hashed coordinates get a sparse check. */
    public static final long CHECK_MASK = com.evtetec.opt.RefereeDiet.every(4096, 16384) - 1L;

    /**
     * Largest double below 16777216; scaled coordinates in [-HALF_ROUND_OFF, HALF_ROUND_OFF) pass
     * through wrap unchanged, and dividing it by the largest layer frequency gives
     * StackPlan.safeLimit.
     */
    private static final double HALF_ROUND_OFF = Math.nextDown(16777216.0D);
    /**
     * Period of wrap: out-of-range values are moved by whole multiples of this into the range
     * above.
     */
    private static final double ROUND_OFF = 33554432.0D; // 16777216 * 2

    /**
     * Gradient vectors indexed by a hash 0..15, one component per array; entries 0..11 are the
     * twelve vectors with one zero and two ±1 components, and 12..15 repeat entries 0, 9, 1 and
     * 11. StackPlan relies on gradientTableOk before these are used.
     */
    private static final float[] GXF = {1f, -1f, 1f, -1f, 1f, -1f, 1f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, -1f, 0f};
    private static final float[] GYF = {1f, 1f, -1f, -1f, 0f, 0f, 0f, 0f, 1f, -1f, 1f, -1f, 1f, -1f, 1f, -1f};
    private static final float[] GZF = {0f, 0f, 0f, 0f, 1f, 1f, -1f, -1f, 1f, 1f, -1f, -1f, 0f, 1f, 0f, -1f};

    /**
     * CALLS grows by CHECK_MASK + 1 per verify call, CHECKS by one per verify call and MISMATCHES
     * by one per differing pair; LongAdder keeps concurrent increments cheap.
     */
    public static final java.util.concurrent.atomic.LongAdder CALLS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder CHECKS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder MISMATCHES = new java.util.concurrent.atomic.LongAdder();

    /**
     * Set by verify on the first mismatch and never cleared, so active() stays false for the rest
     * of the run.
     */
    private static volatile boolean off;
    /**
     * Caches gradientTableOk's result; state 0 makes the next call run the reflective check.
     */
    private static volatile int tableState; // 0 unknown, 1 ok, 2 bad

    /**
     * Filled by initReflect; layersField stays null when a lookup fails, which StackPlan treats as
     * no plan.
     */
    private static volatile java.lang.reflect.Field layersField;
    private static volatile java.lang.reflect.Method layerNoise, layerFreq, layerAmp;
    /**
     * Set before the lookup is tried, so a failed lookup is not repeated.
     */
    private static volatile boolean reflectTried;

    private PerlinGetFast263() {}

    /**
     * True when the property is on and verify has not yet seen a mismatch.
     */
    public static boolean active() {
        return ENABLED && !off;
    }

    // =========================================================================
    // Permutation folding. makeP512: P512[j]==P256[j&255] for all j.
    // makePm16: PM16[k]==P256[k&255]&15.
    // =========================================================================

    static byte[] makeP512(byte[] p) {
        // Two back-to-back copies let the evaluators index up to 255 + 255 + 1 = 511 without
        // masking the sum; for example ixm = 255 reads index 256, which holds the same byte as
        // index 0.
        byte[] out = new byte[512];
        System.arraycopy(p, 0, out, 0, 256);
        System.arraycopy(p, 0, out, 256, 256);
        return out;
    }

    /**
     * Same doubled layout, but each entry is reduced to its low four bits, so one lookup yields a
     * gradient index directly; for example a permutation byte of 43 stores 11.
     */
    static byte[] makePm16(byte[] p) {
        byte[] out = new byte[512];
        for (int i = 0; i < 256; i++) {
            // The & 15 also drops the sign of negative bytes, so every stored value is 0..15 and
            // needs no further masking.
            byte v = (byte) (p[i] & 15);
            out[i] = v;
            out[i + 256] = v;
        }
        return out;
    }

    /** Sparse deterministic check gate based on a hash of the coordinates. */
    public static boolean shouldCheckCoords(double x, double y, double z) {
        // With either flag on, every coordinate is checked and the hash is skipped.
        if (CHECK_ALL || PLANT) return true;
        // Mixes the raw bit patterns of all three coordinates, so the same point always gets the
        // same decision; a point is picked when the mixed value is zero in every CHECK_MASK bit.
        long h = (Double.doubleToRawLongBits(x) + -7046029254386353131L)
                ^ (Double.doubleToRawLongBits(z) * -4658895280553007687L)
                ^ Double.doubleToRawLongBits(y);
        // Folds high bits down into the low bits that the mask tests.
        h = (h ^ (h >>> 29));
        return (h & CHECK_MASK) == 0L;
    }

    // =========================================================================
    // GRADIENT table validation: the reflected table must match the one the
    // float gradient arrays above were built from.
    // =========================================================================

    public static boolean gradientTableOk() {
        // Reads the volatile cache once; only the unknown state 0 runs the reflective check.
        int st = tableState;
        if (st == 0) {
            int result;
            try {
                // Reads the private static GRADIENT table of GradientNoise; any exception, such as
                // a missing field or accessor, leads to state 2.
                java.lang.reflect.Field f = GradientNoise.class.getDeclaredField("GRADIENT");
                f.setAccessible(true);
                Object[] arr = (Object[]) f.get(null);
                // A missing table or one not holding exactly 16 vectors counts as a mismatch.
                if (arr == null || arr.length != 16) {
                    result = 2;
                } else {
                    // The x(), y() and z() accessors are looked up on the first element's class
                    // and applied to all sixteen; the integer components are then compared by
                    // PerlinVolumeKernel.tableMatches.
                    Class<?> gc = arr[0].getClass();
                    java.lang.reflect.Method mx = gc.getMethod("x");
                    java.lang.reflect.Method my = gc.getMethod("y");
                    java.lang.reflect.Method mz = gc.getMethod("z");
                    int[] x = new int[16];
                    int[] y = new int[16];
                    int[] z = new int[16];
                    for (int i = 0; i < 16; i++) {
                        x[i] = (Integer) mx.invoke(arr[i]);
                        y[i] = (Integer) my.invoke(arr[i]);
                        z[i] = (Integer) mz.invoke(arr[i]);
                    }
                    result = PerlinVolumeKernel.tableMatches(x, y, z) ? 1 : 2;
                }
            } catch (Throwable t) {
                result = 2;
            }
            // The stored result lets later calls answer without reflection.
            st = result;
            tableState = st;
        }
        return st == 1;
    }

    private static void initReflect() {
        if (reflectTried) return;
        reflectTried = true;
        try {
            // Finds NoiseStack.layers and, from its array component type, the noise(), frequency()
            // and amplitude() accessors, making all of them accessible.
            java.lang.reflect.Field lf = NoiseStack.class.getDeclaredField("layers");
            lf.setAccessible(true);
            Class<?> lc = lf.getType().getComponentType();
            java.lang.reflect.Method mn = lc.getDeclaredMethod("noise");
            java.lang.reflect.Method mf = lc.getDeclaredMethod("frequency");
            java.lang.reflect.Method ma = lc.getDeclaredMethod("amplitude");
            mn.setAccessible(true);
            mf.setAccessible(true);
            ma.setAccessible(true);
            layersField = lf;
            layerNoise = mn;
            layerFreq = mf;
            layerAmp = ma;
        } catch (Throwable t) {
            // Clearing layersField marks reflection as unavailable; StackPlan checks only this
            // field.
            layersField = null;
        }
    }

    /**
     * Precomputed stack plan. If reflection fails, the gradient table does not
     * match, or any layer is not of the expected noise class, {@code count} is 0
     * and the arrays are null. {@code safeLimit} bounds the input coordinates for
     * which no scaled value needs wrapping.
     */
    public static final class StackPlan {
        /**
         * Number of layers, or 0 when the plan could not be built; the evaluators loop count
         * times, so an empty plan yields 0.0.
         */
        public final int count;
        /**
         * For a built plan exactly one of these is true, matching the smeared flag given to
         * buildPlan; both are false for an empty plan.
         */
        public final boolean allPerlin, allSmeared;
        /**
         * perms holds each layer's table as the accessor returned it; the evaluators read only the
         * doubled p512 and pm16 tables.
         */
        public final byte[][] perms, p512, pm16;
        /**
         * Per-layer offsets, frequencies and fudge Y scales; fudge is null in a plain Perlin plan,
         * so evalStackSmeared needs a plan built with smeared set.
         */
        public final double[] ox, oy, oz, freq, fudge;
        public final float[] amp;
        /**
         * Y-cell data used by evalStackPerlin when y == 0: the masked cell base, the fraction, the
         * fraction minus one and the fade of each layer's Y offset.
         */
        public final int[] y0Iy;
        public final float[] y0Ry, y0Rym, y0Ay;
        /**
         * Any input coordinate with absolute value below this stays inside wrap's pass-through
         * range after scaling by every layer's frequency.
         */
        public final double safeLimit;

        /**
         * Reads each layer's noise, offsets, table, frequency and amplitude. The first layer whose
         * noise class is not exactly PerlinNoise, or SmearedPerlinNoise when expectSmeared, stops
         * the loop and empties the plan, as does any exception or an empty layer array.
         */
        StackPlan(Object stackObj, boolean expectSmeared) {
            initReflect();
            int n = 0;
            byte[][] p = null, p5 = null, pm = null;
            double[] ox = null, oy = null, oz = null, freq = null, fudge = null;
            float[] amp = null;
            int[] y0Iy = null;
            float[] y0Ry = null, y0Rym = null, y0Ay = null;
            // Starts at 1, so frequencies below 1 never raise safeLimit above HALF_ROUND_OFF.
            double maxF = 1.0D;
            boolean ok = false;
            try {
                if (layersField != null && gradientTableOk()) {
                    Object[] layers = (Object[]) layersField.get(stackObj);
                    if (layers != null && layers.length > 0) {
                        n = layers.length;
                        p = new byte[n][];
                        p5 = new byte[n][];
                        pm = new byte[n][];
                        ox = new double[n];
                        oy = new double[n];
                        oz = new double[n];
                        freq = new double[n];
                        amp = new float[n];
                        fudge = expectSmeared ? new double[n] : null;
                        y0Iy = new int[n];
                        y0Ry = new float[n];
                        y0Rym = new float[n];
                        y0Ay = new float[n];
                        // Set before the loop, so a full pass with no rejected layer keeps the
                        // plan.
                        ok = true;
                        for (int i = 0; i < n; i++) {
                            Object l = layers[i];
                            // Comparing getClass() exactly rejects subclasses as well as other
                            // noise types.
                            Noise noise = (Noise) layerNoise.invoke(l);
                            if (expectSmeared) {
                                if (noise == null || noise.getClass() != SmearedPerlinNoise.class) {
                                    ok = false;
                                    break;
                                }
                                // Read through the accessor interface that the smeared noise is
                                // cast to; plain plans leave fudge null.
                                fudge[i] = ((com.evtetec.terrain.mixin.v263.SmearedPerlinAccessor) noise)
                                        .evteTec$fudgeYScale();
                            } else if (noise == null || noise.getClass() != PerlinNoise.class) {
                                ok = false;
                                break;
                            }
                            // Both noise classes are cast to this view to read the permutation
                            // table and the three offsets.
                            com.evtetec.terrain.v263.GradientNoiseView v =
                                    (com.evtetec.terrain.v263.GradientNoiseView) noise;
                            byte[] raw = v.evteTec$perms();
                            p[i] = raw;
                            p5[i] = makeP512(raw);
                            pm[i] = makePm16(raw);
                            ox[i] = v.evteTec$ox();
                            oy[i] = v.evteTec$oy();
                            oz[i] = v.evteTec$oz();
                            // With y == 0 the scaled Y is 0, so the offset Y is just oy and its
                            // floor, fraction and fade are fixed per layer. Example: oy = -1.25
                            // truncates to -1 and lies below it, so iy = -2, ry = 0.75, y0Iy = -2
                            // & 255 = 254 and y0Rym = -0.25.
                            double wy = oy[i];
                            int iy = (int) wy;
                            if (wy < (double) iy) iy--;
                            float ry = (float) (wy - (double) iy);
                            y0Iy[i] = iy & 255;
                            y0Ry[i] = ry;
                            y0Rym[i] = ry - 1.0F;
                            // Same quintic fade, 6t^5 - 15t^4 + 10t^3, that the evaluators apply
                            // to each fraction.
                            y0Ay[i] = ry * ry * ry * (ry * (ry * 6.0F - 15.0F) + 10.0F);
                            double f = (Double) layerFreq.invoke(l);
                            freq[i] = f;
                            // Tracks the largest frequency magnitude for safeLimit.
                            double af = Math.abs(f);
                            if (af > maxF) maxF = af;
                            amp[i] = (Float) layerAmp.invoke(l);
                        }
                    }
                }
            } catch (Throwable t) {
                ok = false;
            }
            // The arrays are published only when every layer passed; otherwise they are null and
            // count is 0.
            this.count = ok ? n : 0;
            this.allPerlin = !expectSmeared && ok;
            this.allSmeared = expectSmeared && ok;
            this.perms = ok ? p : null;
            this.p512 = ok ? p5 : null;
            this.pm16 = ok ? pm : null;
            this.ox = ok ? ox : null;
            this.oy = ok ? oy : null;
            this.oz = ok ? oz : null;
            this.freq = ok ? freq : null;
            this.amp = ok ? amp : null;
            this.fudge = ok ? fudge : null;
            this.y0Iy = ok ? y0Iy : null;
            this.y0Ry = ok ? y0Ry : null;
            this.y0Rym = ok ? y0Rym : null;
            this.y0Ay = ok ? y0Ay : null;
            // Example: a largest frequency of 4 gives a limit just under 4194304, and 4194303 * 4
            // = 16777212 stays in range.
            this.safeLimit = HALF_ROUND_OFF / maxF;
        }
    }

    /**
     * Builds a fresh plan on each call, re-reading the layers; nothing is cached here.
     */
    public static StackPlan buildPlan(Object stackObj, boolean smeared) {
        return new StackPlan(stackObj, smeared);
    }

    // =========================================================================
    // Per-layer evaluators. wrap returns v unchanged when it is in range or
    // farlands are enabled, so in-range scaled values are used directly; the
    // floor is done by (int) truncation plus a correction for negatives.
    // =========================================================================

    private static double wrap(double v, boolean farlands) {
        // Example: v = 20000000 gives floor(20000000 / 33554432 + 0.5) = floor(1.096) = 1, so the
        // result is 20000000 - 33554432 = -13554432, inside the range.
        if (farlands || (v >= -HALF_ROUND_OFF && v < HALF_ROUND_OFF)) return v;
        return v - Math.floor(v / ROUND_OFF + 0.5D) * ROUND_OFF;
    }

    /**
     * Sums amp[i] times one layer's float value over every layer of a plain Perlin plan; each
     * coordinate is scaled by the layer frequency, wrapped only when some input lies outside
     * safeLimit, then offset.
     */
    public static float evalStackPerlin(StackPlan plan, double x, double y, double z) {
        int n = plan.count;
        byte[][] p512 = plan.p512;
        byte[][] pm16 = plan.pm16;
        double[] ox = plan.ox, oz = plan.oz, freq = plan.freq;
        float[] amp = plan.amp;
        double lim = plan.safeLimit;
        float sum = 0.0F;
        // Also true for -0.0; either way y * f + oy[i] equals oy[i] for finite frequencies, which
        // is what the plan's Y constants were derived from.
        if (y == 0.0) {
            // With y exactly zero, the Y cell base, fraction and fade are
            // per-layer constants, precomputed in the plan.
            int[] y0Iy = plan.y0Iy;
            float[] y0Ry = plan.y0Ry, y0Rym = plan.y0Rym, y0Ay = plan.y0Ay;
            // Y needs no range check on this path because its scaled value is zero.
            boolean noWrap = x > -lim && x < lim && z > -lim && z < lim;
            if (noWrap) {
                for (int i = 0; i < n; i++) {
                    double f = freq[i];
                    sum += amp[i] * evalOne2DRaw(p512[i], pm16[i],
                            x * f + ox[i], z * f + oz[i], y0Iy[i], y0Ry[i], y0Rym[i], y0Ay[i]);
                }
            } else {
                // The debug flag is read per call; when it is on, wrap returns every value
                // unchanged.
                boolean farlands = SharedConstants.DEBUG_ENABLE_FARLANDS;
                for (int i = 0; i < n; i++) {
                    double f = freq[i];
                    sum += amp[i] * evalOne2DRaw(p512[i], pm16[i],
                            wrap(x * f, farlands) + ox[i],
                            wrap(z * f, farlands) + oz[i], y0Iy[i], y0Ry[i], y0Rym[i], y0Ay[i]);
                }
            }
            if (PLANT) sum += 1.0e-5F;
            return sum;
        }
        double[] oy = plan.oy;
        // All three axes must be inside safeLimit to skip wrapping.
        if (x > -lim && x < lim && y > -lim && y < lim && z > -lim && z < lim) {
            for (int i = 0; i < n; i++) {
                double f = freq[i];
                sum += amp[i] * evalOneRaw(p512[i], pm16[i],
                        x * f + ox[i], y * f + oy[i], z * f + oz[i]);
            }
        } else {
            boolean farlands = SharedConstants.DEBUG_ENABLE_FARLANDS;
            for (int i = 0; i < n; i++) {
                double f = freq[i];
                sum += amp[i] * evalOneRaw(p512[i], pm16[i],
                        wrap(x * f, farlands) + ox[i],
                        wrap(y * f, farlands) + oy[i],
                        wrap(z * f, farlands) + oz[i]);
            }
        }
        if (PLANT) sum += 1.0e-5F;
        return sum;
    }

    /**
     * Smeared counterpart of evalStackPerlin; each layer also receives the scaled Y before
     * wrapping and offsetting (yf) for its fudge computation.
     */
    public static float evalStackSmeared(StackPlan plan, double x, double y, double z) {
        int n = plan.count;
        byte[][] p512 = plan.p512;
        byte[][] pm16 = plan.pm16;
        double[] ox = plan.ox, oy = plan.oy, oz = plan.oz, freq = plan.freq, fudge = plan.fudge;
        float[] amp = plan.amp;
        double lim = plan.safeLimit;
        float sum = 0.0F;
        if (x > -lim && x < lim && y > -lim && y < lim && z > -lim && z < lim) {
            for (int i = 0; i < n; i++) {
                double f = freq[i];
                double yf = y * f;
                sum += amp[i] * evalOneSmearedRaw(p512[i], pm16[i], fudge[i],
                        x * f + ox[i], yf + oy[i], z * f + oz[i], yf);
            }
        } else {
            boolean farlands = SharedConstants.DEBUG_ENABLE_FARLANDS;
            for (int i = 0; i < n; i++) {
                double f = freq[i];
                double yf = y * f;
                sum += amp[i] * evalOneSmearedRaw(p512[i], pm16[i], fudge[i],
                        wrap(x * f, farlands) + ox[i],
                        wrap(yf, farlands) + oy[i],
                        wrap(z * f, farlands) + oz[i], yf);
            }
        }
        if (PLANT) sum += 1.0e-5F;
        return sum;
    }

    /** Single-layer evaluator for y == 0.0: the masked Y base, Y fraction,
     *  fraction minus one and Y fade are passed in precomputed. */
    private static float evalOne2DRaw(byte[] p, byte[] pm, double wx, double wz,
                                      int iym, float dy, float dy1, float v) {
        // Floor by truncation: for wx = -0.3, (int) gives 0, -0.3 < 0 lowers ix to -1, so dx = 0.7
        // and ixm = 255.
        int ix = (int) wx;
        if (wx < (double) ix) ix--;
        int iz = (int) wz;
        if (wz < (double) iz) iz--;
        // Fractions are taken in double and only then narrowed to float.
        float dx = (float) (wx - (double) ix);
        float dz = (float) (wz - (double) iz);
        // Masking to 0..255 keeps every table value plus base plus one within the 512-entry
        // tables.
        int ixm = ix & 255;
        int izm = iz & 255;
        // The & 255 turns the signed byte into 0..255 before it is used as an index.
        int p0 = p[ixm] & 255;
        int p1 = p[ixm + 1] & 255;
        int p00 = p[p0 + iym] & 255;
        int p01 = p[p0 + iym + 1] & 255;
        int p10 = p[p1 + iym] & 255;
        int p11 = p[p1 + iym + 1] & 255;
        // Gradient indices for the eight cell corners: h1 comes from the x+1 chain (p10), h2 from
        // the y+1 chain (p01), and h4..h7 repeat h0..h3 at z+1.
        int h0 = pm[p00 + izm];
        int h1 = pm[p10 + izm];
        int h2 = pm[p01 + izm];
        int h3 = pm[p11 + izm];
        int h4 = pm[p00 + izm + 1];
        int h5 = pm[p10 + izm + 1];
        int h6 = pm[p01 + izm + 1];
        int h7 = pm[p11 + izm + 1];
        float dx1 = dx - 1.0F;
        float dz1 = dz - 1.0F;
        // Each corner value is its gradient dotted with the offset from that corner; on the +1
        // side of an axis the fraction minus one is used.
        float g000 = (GXF[h0] * dx) + (GYF[h0] * dy) + (GZF[h0] * dz);
        float g100 = (GXF[h1] * dx1) + (GYF[h1] * dy) + (GZF[h1] * dz);
        float g010 = (GXF[h2] * dx) + (GYF[h2] * dy1) + (GZF[h2] * dz);
        float g110 = (GXF[h3] * dx1) + (GYF[h3] * dy1) + (GZF[h3] * dz);
        float g001 = (GXF[h4] * dx) + (GYF[h4] * dy) + (GZF[h4] * dz1);
        float g101 = (GXF[h5] * dx1) + (GYF[h5] * dy) + (GZF[h5] * dz1);
        float g011 = (GXF[h6] * dx) + (GYF[h6] * dy1) + (GZF[h6] * dz1);
        float g111 = (GXF[h7] * dx1) + (GYF[h7] * dy1) + (GZF[h7] * dz1);
        // Fades for X and Z only; the Y fade v comes from the plan.
        float u = dx * dx * dx * (dx * (dx * 6.0F - 15.0F) + 10.0F);
        float w = dz * dz * dz * (dz * (dz * 6.0F - 15.0F) + 10.0F);
        // Blends along X first, then along Y with v, then along Z with w.
        float x00 = g000 + u * (g100 - g000);
        float x10 = g010 + u * (g110 - g010);
        float xy0 = x00 + v * (x10 - x00);
        float x01 = g001 + u * (g101 - g001);
        float x11 = g011 + u * (g111 - g011);
        float xy1 = x01 + v * (x11 - x01);
        return xy0 + w * (xy1 - xy0);
    }

    /** Single-layer Perlin evaluator on already scaled, offset and wrapped
     *  coordinates. */
    private static float evalOneRaw(byte[] p, byte[] pm, double wx, double wy, double wz) {
        int ix = (int) wx;
        if (wx < (double) ix) ix--;
        int iy = (int) wy;
        if (wy < (double) iy) iy--;
        int iz = (int) wz;
        if (wz < (double) iz) iz--;
        float dx = (float) (wx - (double) ix);
        float dy = (float) (wy - (double) iy);
        float dz = (float) (wz - (double) iz);
        int ixm = ix & 255;
        int iym = iy & 255;
        int izm = iz & 255;

        // Corner hashing, gradients and blending match evalOne2DRaw, with iym, dy and the Y fade
        // now computed from wy.
        int p0 = p[ixm] & 255;
        int p1 = p[ixm + 1] & 255;
        int p00 = p[p0 + iym] & 255;
        int p01 = p[p0 + iym + 1] & 255;
        int p10 = p[p1 + iym] & 255;
        int p11 = p[p1 + iym + 1] & 255;
        int h0 = pm[p00 + izm];
        int h1 = pm[p10 + izm];
        int h2 = pm[p01 + izm];
        int h3 = pm[p11 + izm];
        int h4 = pm[p00 + izm + 1];
        int h5 = pm[p10 + izm + 1];
        int h6 = pm[p01 + izm + 1];
        int h7 = pm[p11 + izm + 1];

        float dx1 = dx - 1.0F;
        float dy1 = dy - 1.0F;
        float dz1 = dz - 1.0F;
        float g000 = (GXF[h0] * dx) + (GYF[h0] * dy) + (GZF[h0] * dz);
        float g100 = (GXF[h1] * dx1) + (GYF[h1] * dy) + (GZF[h1] * dz);
        float g010 = (GXF[h2] * dx) + (GYF[h2] * dy1) + (GZF[h2] * dz);
        float g110 = (GXF[h3] * dx1) + (GYF[h3] * dy1) + (GZF[h3] * dz);
        float g001 = (GXF[h4] * dx) + (GYF[h4] * dy) + (GZF[h4] * dz1);
        float g101 = (GXF[h5] * dx1) + (GYF[h5] * dy) + (GZF[h5] * dz1);
        float g011 = (GXF[h6] * dx) + (GYF[h6] * dy1) + (GZF[h6] * dz1);
        float g111 = (GXF[h7] * dx1) + (GYF[h7] * dy1) + (GZF[h7] * dz1);

        float u = dx * dx * dx * (dx * (dx * 6.0F - 15.0F) + 10.0F);
        float v = dy * dy * dy * (dy * (dy * 6.0F - 15.0F) + 10.0F);
        float w = dz * dz * dz * (dz * (dz * 6.0F - 15.0F) + 10.0F);

        float x00 = g000 + u * (g100 - g000);
        float x10 = g010 + u * (g110 - g010);
        float xy0 = x00 + v * (x10 - x00);
        float x01 = g001 + u * (g101 - g001);
        float x11 = g011 + u * (g111 - g011);
        float xy1 = x01 + v * (x11 - x01);
        return xy0 + w * (xy1 - xy0);
    }

    /** Smeared variant: the gradient Y term uses the fraction minus the fudged
     *  offset, while the Y fade uses the plain fraction. {@code y} is the scaled,
     *  unwrapped, un-offset Y. */
    private static float evalOneSmearedRaw(byte[] p, byte[] pm, double fudgeYScale,
                                           double wx, double wy, double wz, double y) {
        int ix = (int) wx;
        if (wx < (double) ix) ix--;
        int iy = (int) wy;
        if (wy < (double) iy) iy--;
        int iz = (int) wz;
        if (wz < (double) iz) iz--;
        float dx = (float) (wx - (double) ix);
        // The Y fraction stays in double for the fudge computation; its float copy dyAlpha only
        // drives the fade.
        double relYd = wy - (double) iy;
        float dyAlpha = (float) relYd;
        // Uses the scaled input Y instead of the fraction when it is non-negative and smaller,
        // then rounds down to a multiple of fudgeYScale after adding a small constant. Example:
        // relYd = 0.6, y = 0.2, fudgeYScale = 0.15 gives 1.33, floored to 1, so fudgeY = 0.15 and
        // dy = 0.45.
        double fudgeLim = (y >= 0.0D && y < relYd) ? y : relYd;
        double fudgeY = (double) Mth.floor((fudgeLim / fudgeYScale) + 1.0000000116860974E-7D) * fudgeYScale;
        float dy = (float) (relYd - fudgeY);
        float dz = (float) (wz - (double) iz);
        int ixm = ix & 255;
        int iym = iy & 255;
        int izm = iz & 255;

        int p0 = p[ixm] & 255;
        int p1 = p[ixm + 1] & 255;
        int p00 = p[p0 + iym] & 255;
        int p01 = p[p0 + iym + 1] & 255;
        int p10 = p[p1 + iym] & 255;
        int p11 = p[p1 + iym + 1] & 255;
        int h0 = pm[p00 + izm];
        int h1 = pm[p10 + izm];
        int h2 = pm[p01 + izm];
        int h3 = pm[p11 + izm];
        int h4 = pm[p00 + izm + 1];
        int h5 = pm[p10 + izm + 1];
        int h6 = pm[p01 + izm + 1];
        int h7 = pm[p11 + izm + 1];

        float dx1 = dx - 1.0F;
        float dy1 = dy - 1.0F;
        float dz1 = dz - 1.0F;
        // Gradients use the fudged dy and dy1 = dy - 1, unlike the fade below.
        float g000 = (GXF[h0] * dx) + (GYF[h0] * dy) + (GZF[h0] * dz);
        float g100 = (GXF[h1] * dx1) + (GYF[h1] * dy) + (GZF[h1] * dz);
        float g010 = (GXF[h2] * dx) + (GYF[h2] * dy1) + (GZF[h2] * dz);
        float g110 = (GXF[h3] * dx1) + (GYF[h3] * dy1) + (GZF[h3] * dz);
        float g001 = (GXF[h4] * dx) + (GYF[h4] * dy) + (GZF[h4] * dz1);
        float g101 = (GXF[h5] * dx1) + (GYF[h5] * dy) + (GZF[h5] * dz1);
        float g011 = (GXF[h6] * dx) + (GYF[h6] * dy1) + (GZF[h6] * dz1);
        float g111 = (GXF[h7] * dx1) + (GYF[h7] * dy1) + (GZF[h7] * dz1);

        float u = dx * dx * dx * (dx * (dx * 6.0F - 15.0F) + 10.0F);
        // The fade uses the unfudged fraction, 0.6 rather than 0.45 in the example above.
        float v = dyAlpha * dyAlpha * dyAlpha * (dyAlpha * (dyAlpha * 6.0F - 15.0F) + 10.0F);
        float w = dz * dz * dz * (dz * (dz * 6.0F - 15.0F) + 10.0F);

        float x00 = g000 + u * (g100 - g000);
        float x10 = g010 + u * (g110 - g010);
        float xy0 = x00 + v * (x10 - x00);
        float x01 = g001 + u * (g101 - g001);
        float x11 = g011 + u * (g111 - g011);
        float xy1 = x01 + v * (x11 - x01);
        return xy0 + w * (xy1 - xy0);
    }

    // =========================================================================
    // Differential check
    // =========================================================================

    /** Returns {@code ref} if the raw bits of the two values differ (other than
     *  both being zero), switching the fast path off and logging once; otherwise
     *  returns {@code fast}. */
    public static float verify(float fast, float ref) {
        // Each call adds CHECK_MASK + 1 to CALLS, whichever way the comparison goes.
        CALLS.add(CHECK_MASK + 1L);
        CHECKS.increment();
        // Compares raw bits, so two NaNs with identical bits count as equal; the zero test lets
        // +0.0 and -0.0 match although their bits differ.
        if (Float.floatToRawIntBits(fast) != Float.floatToRawIntBits(ref) && !(fast == 0.0F && ref == 0.0F)) {
            MISMATCHES.increment();
            // Only a mismatch seen while off is still false logs and switches off; later
            // mismatches are still counted and still return ref.
            if (!off) {
                off = true;
                com.evtetec.EvteTecOptimization.LOGGER.error(
                        "[Structure OMG perlin_get_fast263] DIFFERS from vanilla (fast={} vs ref={}); switched OFF for this run",
                        fast, ref);
            }
            // Returning the reference means a differing fast result never reaches the caller.
            return ref;
        }
        return fast;
    }
}
