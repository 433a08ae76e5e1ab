/*
 * Reproduces vanilla ImprovedNoise sampling, PerlinNoise octave sums and BlendedNoise sampling by
 * reading each octave's permutation table directly, with results meant to match vanilla bit for
 * bit. A PerlinPlan or BlendedPlan is built once per noise instance and gathers per-octave tables,
 * offsets, frequencies and factors into flat parallel arrays. evalPerlin3, evalPerlin and
 * evalBlended then sum octaves from a plan, using the private lattice kernels eval, evalNoSmear
 * and evalNoSmear2D and the shared gradient tables. shouldCheckCoords and shouldCheckInt decide
 * deterministically which calls get a vanilla reference. verify compares a fast result with that
 * reference, updates the counters, and on a mismatch sets the static off latch, so that active()
 * turns false for the rest of the run.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.mixin.ImprovedNoisePermAccessor;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

/**
 * Bit-exact fast evaluation of {@link ImprovedNoise}, {@link PerlinNoise} octave sums and
 * {@code BlendedNoise}, working directly on the permutation tables.
 *
 * <p>A hash-selected sample of calls is compared against vanilla through {@link #verify}; the first
 * mismatch switches the fast path off for the rest of the run.
 *
 * <p>Plant mode ({@code -Dstructure_omg_optimization.terrain.plant=improved_noise}) adds +1e-9 to every
 * fast result and checks every call, so the comparator and the switch-off can be exercised.
 */
public final class ImprovedNoiseFast {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ImprovedNoiseFast() {
    }

    /**
     * Prefix shared by every system property this class reads.
     */
    private static final String P = "structure_omg_optimization.terrain.";
    /** Opt-in via {@code -Dstructure_omg_optimization.terrain.improved_noise_fast=true}. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "improved_noise_fast");
    /**
     * Verification selector: {@code true} = check EVERY call, {@code false} = check a deterministic
     * hash-selected 1/({@link #CHECK_MASK} + 1) slice.
     */
    public static final boolean CHECK_ALL = Boolean.getBoolean(P + "improved_noise_fast.check_all");
    /** Plant a deliberate deviation (+1e-9) in every fast result. */
    public static final boolean PLANT = "improved_noise".equals(System.getProperty(P + "plant"));


    /** Mask applied to the probe hashes; a call is checked when the masked hash is 0. */
    public static final long CHECK_MASK = RefereeDiet.every(4_096L, 16_384L) - 1L;

    /** Below this magnitude {@link PerlinNoise#wrap} is an exact identity and can be skipped. */
    private static final double HALF_ROUND_OFF = Math.nextDown(16777216.0D);

    // ------------------------------------------------------------------
    // Gradient components of the 16 hash directions, stored as doubles so
    // the dot products need no int->double conversion at use.
    // ------------------------------------------------------------------
    private static final double[] GXD = {1.0D, -1.0D, 1.0D, -1.0D, 1.0D, -1.0D, 1.0D, -1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, -1.0D, 0.0D};
    /**
     * Index h in 0..15 selects the gradient (GXD[h], GYD[h], GZD[h]). Entries 0..11 are the twelve
     * cube-edge directions. Entries 12..15 repeat entries 0, 9, 1 and 11, so a 4-bit hash can
     * index the tables directly.
     */
    private static final double[] GYD = {1.0D, 1.0D, -1.0D, -1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, -1.0D, 1.0D, -1.0D, 1.0D, -1.0D, 1.0D, -1.0D};
    /**
     * Every direction has exactly one zero component, so each dot product reduces to two terms.
     */
    private static final double[] GZD = {0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, -1.0D, -1.0D, 1.0D, 1.0D, -1.0D, -1.0D, 0.0D, 1.0D, 0.0D, -1.0D};

    /** Estimated total evaluations: each verified probe stands for {@code CHECK_MASK + 1} calls. */
    public static final LongAdder CALLS = new LongAdder();
    /** Evaluations that actually ran the vanilla reference. */
    public static final LongAdder CHECKS = new LongAdder();
    /** Miscompares between fast and reference results. */
    public static final LongAdder MISMATCHES = new LongAdder();

    /**
     * Latch written only by verify and never cleared. It is volatile, so a switch-off on one
     * generation thread is seen by the others.
     */
    private static volatile boolean off;

    /** Whether the fast path should be attempted at all (switch-off latch). */
    public static boolean active() {
        // Both conditions are required: the property opts in, and the latch has not been tripped.
        return ENABLED && !off;
    }

    /** {@link PerlinNoise#wrap} that skips the call where it would be an identity (see {@link #HALF_ROUND_OFF}). */
    private static double wrap(double x) {
        // NaN fails both comparisons, so it still goes through PerlinNoise.wrap. Values inside the
        // open band are returned unchanged.
        return (x >= -HALF_ROUND_OFF && x < HALF_ROUND_OFF) ? x : PerlinNoise.wrap(x);
    }

    /** Deterministic probe selection for double-coordinate calls: a hash of the exact bits. */
    public static boolean shouldCheckCoords(double d, double e, double f) {
        // Check-all and plant mode both verify every call, so a planted deviation is caught on the
        // very first evaluation.
        if (CHECK_ALL || PLANT) {
            return true;
        }
        // The + binds tighter than ^, so this is (bits(d) + C) ^ (bits(f) * K) ^ bits(e). Raw bits
        // are used, so 0.0 and -0.0 hash differently. The same coordinates are therefore always
        // checked, or never checked.
        long h = Double.doubleToRawLongBits(d) + -7046029254386353131L
                ^ Double.doubleToRawLongBits(f) * -4658895280553007687L
                ^ Double.doubleToRawLongBits(e);
        // Folds the upper bits down before masking, so the high-order bits of the coordinates
        // still affect which calls are selected.
        return ((h ^ (h >>> 29)) & CHECK_MASK) == 0L;
    }

    /** Deterministic probe selection for block-coordinate calls: pure-integer hash. */
    public static boolean shouldCheckInt(int x, int y, int z) {
        if (CHECK_ALL || PLANT) {
            return true;
        }

        // The int products wrap on overflow, which is harmless here because only the bit pattern
        // matters. The same (x, y, z) always gives the same hash.
        int h = x * 0x9E3779B9 ^ y * 0x85EBCA6B ^ z * 0xC2B2AE35 ^ 0x27D4EB2D;
        // Mixes the high half into the low bits that the mask keeps.
        h = h ^ (h >>> 15);
        // The cast keeps only the low 32 bits of CHECK_MASK.
        return (h & (int) CHECK_MASK) == 0;
    }

    /**
     * Precomputed per-octave data for one {@link PerlinNoise}: permutation tables, offsets, frequencies,
     * amplitudes and value factors of the non-null levels, plus a coordinate bound below which no octave
     * needs wrapping. Octaves are summed strictly in level order.
     */
    public static final class PerlinPlan {

        /**
         * Number of non-null levels. Every array below holds that many entries, packed in level
         * order.
         */
        public final int count;
        /**
         * Permutation tables read through the mixin accessor, one per packed level.
         */
        public final byte[][] perms;
        public final double[] xo;
        public final double[] yo;
        public final double[] zo;
        /**
         * Input frequency of each packed level. It is the frequency of the level's original index,
         * not of its packed position.
         */
        public final double[] freq;
        /**
         * Amplitude taken from the amplitude list at the level's original index.
         */
        public final double[] ampRaw;
        /**
         * Value factor, which halves from one original level to the next.
         */
        public final double[] valFac;
        /** Per-level y-lattice terms for y == 0; they depend only on yo. */
        public final int[] y0Iy;
        /**
         * Fractional y offset within the lattice cell for y == 0.
         */
        public final double[] y0Dy;
        /**
         * y0Dy - 1, the y distance to the upper corner of the cell.
         */
        public final double[] y0Dy1;
        /**
         * Fade of y0Dy, used directly as the y interpolation weight.
         */
        public final double[] y0V;
        /**
         * Coordinates of smaller magnitude need no wrap at any level. buildPerlin derives it from
         * the largest frequency.
         */
        public final double safeLimit;

        /**
         * Stores the arrays as given and precomputes the y == 0 lattice terms, which the y == 0
         * path of evalPerlin3 needs.
         */
        PerlinPlan(int count, byte[][] perms, double[] xo, double[] yo, double[] zo, double[] freq,
                   double[] ampRaw, double[] valFac, double safeLimit) {
            this.count = count;
            this.perms = perms;
            this.xo = xo;
            this.yo = yo;
            this.zo = zo;
            this.freq = freq;
            this.ampRaw = ampRaw;
            this.valFac = valFac;
            this.safeLimit = safeLimit;
            this.y0Iy = new int[count];
            this.y0Dy = new double[count];
            this.y0Dy1 = new double[count];
            this.y0V = new double[count];
            for (int i = 0; i < count; ++i) {
                double e = yo[i];
                // (int) truncates toward zero, so the next line corrects negative non-integers
                // down to the floor. For e = -1.25 the cast gives -1, and the correction gives iy
                // = -2 and dy = 0.75.
                int iy = (int) e;
                if (e < iy) iy--;
                double dy = e - iy;
                this.y0Iy[i] = iy;
                this.y0Dy[i] = dy;
                this.y0Dy1[i] = dy - 1.0D;
                // Quintic fade 6t^5 - 15t^4 + 10t^3, written in nested form. For dy = 0.5: 0.125 *
                // (0.5 * (3 - 15) + 10) = 0.5.
                this.y0V[i] = dy * dy * dy * (dy * (dy * 6.0D - 15.0D) + 10.0D);
            }
        }
    }

    /**
     * Builds a {@link PerlinPlan} from the noise levels and amplitude list: {@code amplitudes.getDouble(i)}
     * is indexed by level {@code i}, the frequency starts at {@code lowestFreqInput} and doubles per level,
     * and the value factor starts at {@code lowestFreqValue} and halves per level.
     */
    public static PerlinPlan buildPerlin(ImprovedNoise[] levels, DoubleList amplitudes, double lowestFreqInput, double lowestFreqValue) {
        // A first pass counts the non-null levels so the packed arrays can be sized exactly.
        int n = levels.length;
        int cnt = 0;
        for (int i = 0; i < n; ++i) {
            if (levels[i] != null) cnt++;
        }
        byte[][] perms = new byte[cnt][];
        double[] xo = new double[cnt];
        double[] yo = new double[cnt];
        double[] zo = new double[cnt];
        double[] freq = new double[cnt];
        double[] ampRaw = new double[cnt];
        double[] valFac = new double[cnt];
        // f and vf follow the original level index. They are stepped on every iteration, including
        // null levels.
        double f = lowestFreqInput;
        double vf = lowestFreqValue;
        // Starts at 1.0, so safeLimit never exceeds HALF_ROUND_OFF, even when every frequency is
        // below 1.
        double maxF = 1.0D;
        int k = 0;
        for (int i = 0; i < n; ++i) {
            ImprovedNoise lvl = levels[i];
            if (lvl != null) {
                // The cast works only on instances that carry the mixin.
                perms[k] = ((ImprovedNoisePermAccessor) lvl).evteTec$p();
                xo[k] = lvl.xo;
                yo[k] = lvl.yo;
                zo[k] = lvl.zo;
                freq[k] = f;
                double af = Math.abs(f);
                if (af > maxF) maxF = af;
                // Indexed by i, the original level, so the amplitudes stay aligned when null
                // levels are skipped.
                ampRaw[k] = amplitudes.getDouble(i);
                valFac[k] = vf;
                k++;
            }
            // Doubling after null levels as well keeps each frequency tied to its original level.
            // For levels [A, null, B] with lowestFreqInput 0.25, A gets 0.25 and B gets 1.0.
            f *= 2.0D;
            vf /= 2.0D;
        }
        // With |x| < HALF_ROUND_OFF / maxF and a frequency no larger than maxF, |x * freq| stays
        // inside the wrap-identity band. This holds exactly when maxF is a power of two. For maxF
        // = 4 the limit is about 4194304.
        return new PerlinPlan(cnt, perms, xo, yo, zo, freq, ampRaw, valFac, HALF_ROUND_OFF / maxF);
    }

    /** Smear-free octave evaluation of one {@link PerlinPlan}; uses the cached y terms when y == 0. */
    public static double evalPerlin3(PerlinPlan plan, double x, double y, double z) {
        int n = plan.count;
        byte[][] perms = plan.perms;
        double[] xo = plan.xo;
        double[] zo = plan.zo;
        double[] freq = plan.freq;
        double[] ampRaw = plan.ampRaw;
        double[] valFac = plan.valFac;
        double lim = plan.safeLimit;
        double sum = 0.0D;
        // -0.0 also takes this path. 0 * fr + yo[i] equals yo[i], and wrap(0) is 0, so the cached
        // y terms give the same lattice values as the general path.
        if (y == 0.0D) {
            int[] y0Iy = plan.y0Iy;
            double[] y0Dy = plan.y0Dy;
            double[] y0Dy1 = plan.y0Dy1;
            double[] y0V = plan.y0V;
            // Only x and z need bounds here, because the scaled y is zero.
            if (x > -lim && x < lim && z > -lim && z < lim) {
                for (int i = 0; i < n; ++i) {
                    double fr = freq[i];
                    double v = evalNoSmear2D(perms[i], x * fr + xo[i], z * fr + zo[i],
                            y0Iy[i], y0Dy[i], y0Dy1[i], y0V[i]);
                    // Computed as (ampRaw * v) * valFac and summed in level order. Regrouping the
                    // product or reordering the levels changes the rounding, and verify would then
                    // switch the fast path off.
                    sum += ampRaw[i] * v * valFac[i];
                }
            } else {
                for (int i = 0; i < n; ++i) {
                    double fr = freq[i];
                    double v = evalNoSmear2D(perms[i], wrap(x * fr) + xo[i], wrap(z * fr) + zo[i],
                            y0Iy[i], y0Dy[i], y0Dy1[i], y0V[i]);
                    sum += ampRaw[i] * v * valFac[i];
                }
            }
            // Applied once to the whole sum, after all octaves.
            if (PLANT) sum += 1.0E-9D;
            return sum;
        }
        double[] yo = plan.yo;
        // All three coordinates must be inside safeLimit to skip wrap for every octave.
        if (x > -lim && x < lim && y > -lim && y < lim && z > -lim && z < lim) {
            for (int i = 0; i < n; ++i) {
                double fr = freq[i];
                double v = evalNoSmear(perms[i], x * fr + xo[i], y * fr + yo[i], z * fr + zo[i]);
                sum += ampRaw[i] * v * valFac[i];
            }
        } else {
            for (int i = 0; i < n; ++i) {
                double fr = freq[i];
                // wrap is applied to the scaled coordinate before the octave offset is added.
                double v = evalNoSmear(perms[i], wrap(x * fr) + xo[i], wrap(y * fr) + yo[i], wrap(z * fr) + zo[i]);
                sum += ampRaw[i] * v * valFac[i];
            }
        }
        if (PLANT) sum += 1.0E-9D;
        return sum;
    }

    /**
     * Octave evaluation with y smearing ({@code gap} = yScale, {@code lim} = yMax, both scaled per octave);
     * a zero {@code gap} takes the smear-free path.
     */
    public static double evalPerlin(PerlinPlan plan, double x, double y, double z, double gap, double lim) {
        // A zero gap means no smearing, so the cheaper kernels give the same value.
        if (gap == 0.0D) {
            return evalPerlin3(plan, x, y, z);
        }
        int n = plan.count;
        byte[][] perms = plan.perms;
        double[] xo = plan.xo;
        double[] yo = plan.yo;
        double[] zo = plan.zo;
        double[] freq = plan.freq;
        double[] ampRaw = plan.ampRaw;
        double[] valFac = plan.valFac;
        double maxLim = plan.safeLimit;
        double sum = 0.0D;
        // Only x, y and z are bounded. The smear parameters are never wrapped.
        if (x > -maxLim && x < maxLim && y > -maxLim && y < maxLim && z > -maxLim && z < maxLim) {
            for (int i = 0; i < n; ++i) {
                double fr = freq[i];
                // eval adds the offsets itself, after any wrap.
                double v = eval(perms[i],
                        xo[i], yo[i], zo[i],
                        x * fr,
                        y * fr,
                        z * fr,
                        gap * fr, lim * fr);
                sum += ampRaw[i] * v * valFac[i];
            }
        } else {
            for (int i = 0; i < n; ++i) {
                double fr = freq[i];
                double v = eval(perms[i],
                        xo[i], yo[i], zo[i],
                        wrap(x * fr),
                        wrap(y * fr),
                        wrap(z * fr),
                        gap * fr, lim * fr);
                sum += ampRaw[i] * v * valFac[i];
            }
        }
        if (PLANT) sum += 1.0E-9D;
        return sum;
    }

    // ------------------------------------------------------------------
    // BlendedNoise plan: the 8 main octaves (non-null ones packed, with
    // their scale factors) and the 16 min/max limit octaves (by index,
    // null where absent).
    // ------------------------------------------------------------------

    public static final class BlendedPlan {

        /**
         * Number of non-null main octaves among indices 0..7. The main arrays are packed in octave
         * order.
         */
        final int mainCount;
        final byte[][] mainPerms;
        final double[] mainXo;
        final double[] mainYo;
        final double[] mainZo;
        /**
         * 0.5^i for the original octave index i. It scales the coordinates, and its exact
         * power-of-two form keeps the products exact.
         */
        final double[] mainFac;
        /**
         * 2^i for the original octave index i. It multiplies each main octave's value.
         */
        final double[] mainInvFac;
        /**
         * The limit arrays are indexed by octave number 0..15 rather than packed. A null table
         * marks an absent octave, and its offsets stay 0.
         */
        final byte[][] minPerms = new byte[16][];
        final double[] minXo = new double[16];
        final double[] minYo = new double[16];
        final double[] minZo = new double[16];
        final byte[][] maxPerms = new byte[16][];
        final double[] maxXo = new double[16];
        final double[] maxYo = new double[16];
        final double[] maxZo = new double[16];

        /**
         * Reads octaves through getOctaveNoise. The limit noises must answer for indices 0..15.
         */
        BlendedPlan(PerlinNoise mainNoise, PerlinNoise minLimitNoise, PerlinNoise maxLimitNoise) {
            int mc = 0;
            // Counts before allocating, as in buildPerlin.
            for (int i = 0; i < 8; ++i) {
                if (mainNoise.getOctaveNoise(i) != null) mc++;
            }
            this.mainCount = mc;
            this.mainPerms = new byte[mc][];
            this.mainXo = new double[mc];
            this.mainYo = new double[mc];
            this.mainZo = new double[mc];
            this.mainFac = new double[mc];
            this.mainInvFac = new double[mc];

            double f = 1.0D;
            double invF = 1.0D;
            int k = 0;
            for (int i = 0; i < 8; ++i) {
                ImprovedNoise oct = mainNoise.getOctaveNoise(i);
                if (oct != null) {
                    this.mainPerms[k] = ((ImprovedNoisePermAccessor) oct).evteTec$p();
                    this.mainXo[k] = oct.xo;
                    this.mainYo[k] = oct.yo;
                    this.mainZo[k] = oct.zo;
                    this.mainFac[k] = f;
                    this.mainInvFac[k] = invF;
                    k++;
                }
                // The factors advance past null octaves too, so each packed entry keeps its own
                // octave's scale.
                f *= 0.5D;
                invF *= 2.0D;
            }
            // The min and max limit noises are gathered in the same pass, each under its own
            // octave index.
            for (int i = 0; i < 16; ++i) {
                ImprovedNoise lo = minLimitNoise.getOctaveNoise(i);
                if (lo != null) {
                    this.minPerms[i] = ((ImprovedNoisePermAccessor) lo).evteTec$p();
                    this.minXo[i] = lo.xo;
                    this.minYo[i] = lo.yo;
                    this.minZo[i] = lo.zo;
                }
                ImprovedNoise hi = maxLimitNoise.getOctaveNoise(i);
                if (hi != null) {
                    this.maxPerms[i] = ((ImprovedNoisePermAccessor) hi).evteTec$p();
                    this.maxXo[i] = hi.xo;
                    this.maxYo[i] = hi.yo;
                    this.maxZo[i] = hi.zo;
                }
            }
        }
    }

    /** Builds the octave plan for one {@code BlendedNoise} instance (three member {@link PerlinNoise}s). */
    public static BlendedPlan buildBlended(PerlinNoise mainNoise, PerlinNoise minLimitNoise, PerlinNoise maxLimitNoise) {
        // A plan holds table references and constants only, so it can be built once and reused for
        // many blocks.
        return new BlendedPlan(mainNoise, minLimitNoise, maxLimitNoise);
    }

    /**
     * Fast {@code BlendedNoise} evaluation for one block: the main noise gives the blend factor, and a
     * limit noise is only sampled when the clamped blend can use it.
     */
    public static double evalBlended(BlendedPlan plan, int ix, int iy, int iz,
                                     double xzMul, double yMul, double xzFac, double yFac, double smearMul) {
        // Scaled block coordinates, shared by the limit octaves.
        double dx = ix * xzMul;
        double dy = iy * yMul;
        double dz = iz * xzMul;
        // Coordinates of the main noise, further divided by the main factors.
        double i2 = dx / xzFac;
        double j2 = dy / yFac;
        double k2 = dz / xzFac;
        // Smear gap of the limit noise. l2 is the main noise's version of it.
        double m2 = yMul * smearMul;
        double l2 = m2 / yFac;
        // All six coordinates must lie inside the wrap-identity band. Every octave multiplies them
        // by a power of two no greater than 1, so the scaled values stay inside it as well.
        boolean wrapFree = dx > -HALF_ROUND_OFF && dx < HALF_ROUND_OFF
                && dy > -HALF_ROUND_OFF && dy < HALF_ROUND_OFF
                && dz > -HALF_ROUND_OFF && dz < HALF_ROUND_OFF
                && i2 > -HALF_ROUND_OFF && i2 < HALF_ROUND_OFF
                && j2 > -HALF_ROUND_OFF && j2 < HALF_ROUND_OFF
                && k2 > -HALF_ROUND_OFF && k2 < HALF_ROUND_OFF;

        double noiseSum = 0.0D;
        int mc = plan.mainCount;
        byte[][] mp = plan.mainPerms;
        double[] mxo = plan.mainXo;
        double[] myo = plan.mainYo;
        double[] mzo = plan.mainZo;
        double[] mfac = plan.mainFac;
        double[] minv = plan.mainInvFac;
        if (wrapFree) {
            for (int a = 0; a < mc; ++a) {
                double t = mfac[a];
                // s is passed both as the y coordinate and as the smear limit (lim), which ties
                // the y max to the current y.
                double s = j2 * t;
                noiseSum += eval(mp[a], mxo[a], myo[a], mzo[a],
                        i2 * t, s, k2 * t, l2 * t, s) * minv[a];
            }
        } else {
            for (int a = 0; a < mc; ++a) {
                double t = mfac[a];
                double s = j2 * t;
                noiseSum += eval(mp[a], mxo[a], myo[a], mzo[a],
                        wrap(i2 * t), wrap(s), wrap(k2 * t), l2 * t, s) * minv[a];
            }
        }
        // Maps the main sum to a blend factor. noiseSum = -10 gives q = 0, 0 gives 0.5, and 10
        // gives 1.
        double q = (noiseSum / 10.0D + 1.0D) * 0.5D;
        // At q >= 1 clampedLerp takes only the end value (min3), so the loop leaves l3 at 0 and
        // skips its octaves. At q <= 0 only l3 is used, so min3 is skipped.
        boolean each3 = (q >= 1.0D);
        boolean lower3 = (q <= 0.0D);
        double l3 = 0.0D;
        double min3 = 0.0D;
        // t halves and invT doubles per octave, giving 0.5^a and 2^a.
        double t = 1.0D;
        double invT = 1.0D;
        byte[][] atp = plan.minPerms;
        double[] axo = plan.minXo;
        double[] ayo = plan.minYo;
        double[] azo = plan.minZo;
        byte[][] btp = plan.maxPerms;
        double[] bxo = plan.maxXo;
        double[] byo = plan.maxYo;
        double[] bzo = plan.maxZo;
        if (wrapFree) {
            for (int a = 0; a < 16; ++a) {
                double rx = dx * t;
                double py = dy * t;
                double qz = dz * t;
                double mx3 = m2 * t;
                if (!each3) {
                    byte[] p = atp[a];
                    if (p != null) {
                        // l3 sums the minPerms octaves and min3 sums the maxPerms octaves. The
                        // limit octaves use dx, dy and dz directly, without the main factors.
                        l3 += eval(p, axo[a], ayo[a], azo[a], rx, py, qz, mx3, py) * invT;
                    }
                }
                if (!lower3) {
                    byte[] p = btp[a];
                    if (p != null) {
                        min3 += eval(p, bxo[a], byo[a], bzo[a], rx, py, qz, mx3, py) * invT;
                    }
                }
                t *= 0.5D;
                invT *= 2.0D;
            }
        } else {
            for (int a = 0; a < 16; ++a) {
                double rx = wrap(dx * t);
                // py stays unwrapped because it is passed as lim. Only qy, the y coordinate, is
                // wrapped.
                double py = dy * t;
                double qy = wrap(py);
                double qz = wrap(dz * t);
                double mx3 = m2 * t;
                if (!each3) {
                    byte[] p = atp[a];
                    if (p != null) {
                        l3 += eval(p, axo[a], ayo[a], azo[a], rx, qy, qz, mx3, py) * invT;
                    }
                }
                if (!lower3) {
                    byte[] p = btp[a];
                    if (p != null) {
                        min3 += eval(p, bxo[a], byo[a], bzo[a], rx, qy, qz, mx3, py) * invT;
                    }
                }
                t *= 0.5D;
                invT *= 2.0D;
            }
        }
        // Each limit sum is divided by 512 before blending.
        double wv = Mth.clampedLerp(q, l3 / 512.0D, min3 / 512.0D);
        // Multiplying by 0.0078125 (1/128) is the final scaling of the blended value.
        double r = wv * 0.0078125D;
        if (PLANT) r += 1.0E-9D;
        return r;
    }

    // ------------------------------------------------------------------
    // Smear-free 3D noise with the y-lattice terms (iy, dy, dy - 1 and the
    // y fade) supplied precomputed by the caller.
    // ------------------------------------------------------------------
    private static double evalNoSmear2D(byte[] p, double d, double f, int iy, double dy, double dy1, double v) {
        // Same floor correction as in PerlinPlan: truncation toward zero, then one step down for
        // negative non-integers.
        int ix = (int) d;
        if (d < ix) ix--;
        int iz = (int) f;
        if (f < iz) iz--;
        double dx = d - ix;
        double dz = f - iz;
        // & 255 turns the signed byte into 0..255 and wraps the index. For ix = -3 the index is
        // 253. Each corner hash is p[p[p[x] + y] + z].
        int p0 = p[ix & 255] & 255;
        int p1 = p[(ix + 1) & 255] & 255;
        int p00 = p[(p0 + iy) & 255] & 255;
        int p01 = p[(p0 + iy + 1) & 255] & 255;
        int p10 = p[(p1 + iy) & 255] & 255;
        int p11 = p[(p1 + iy + 1) & 255] & 255;
        // & 15 keeps the low four bits, which index the 16 gradient directions.
        int h0 = p[(p00 + iz) & 255] & 15;
        int h1 = p[(p10 + iz) & 255] & 15;
        int h2 = p[(p01 + iz) & 255] & 15;
        int h3 = p[(p11 + iz) & 255] & 15;
        int h4 = p[(p00 + iz + 1) & 255] & 15;
        int h5 = p[(p10 + iz + 1) & 255] & 15;
        int h6 = p[(p01 + iz + 1) & 255] & 15;
        int h7 = p[(p11 + iz + 1) & 255] & 15;
        double dx1 = dx - 1.0D;
        double dz1 = dz - 1.0D;

        // Dot product of each corner's gradient with the offset from that corner. The y terms use
        // the cached dy and dy1.
        double grad000 = GXD[h0] * dx + GYD[h0] * dy + GZD[h0] * dz;
        double grad100 = GXD[h1] * dx1 + GYD[h1] * dy + GZD[h1] * dz;
        double grad010 = GXD[h2] * dx + GYD[h2] * dy1 + GZD[h2] * dz;
        double grad110 = GXD[h3] * dx1 + GYD[h3] * dy1 + GZD[h3] * dz;
        double grad001 = GXD[h4] * dx + GYD[h4] * dy + GZD[h4] * dz1;
        double grad101 = GXD[h5] * dx1 + GYD[h5] * dy + GZD[h5] * dz1;
        double grad011 = GXD[h6] * dx + GYD[h6] * dy1 + GZD[h6] * dz1;
        double grad111 = GXD[h7] * dx1 + GYD[h7] * dy1 + GZD[h7] * dz1;

        // u and w are the fades of dx and dz. v was precomputed by the caller.
        double u = dx * dx * dx * (dx * (dx * 6.0D - 15.0D) + 10.0D);
        double w = dz * dz * dz * (dz * (dz * 6.0D - 15.0D) + 10.0D);

        // Interpolates along x first, then y, then z. Changing this order changes the rounding.
        double x00 = grad000 + u * (grad100 - grad000);
        double x10 = grad010 + u * (grad110 - grad010);
        double xy0 = x00 + v * (x10 - x00);
        double x01 = grad001 + u * (grad101 - grad001);
        double x11 = grad011 + u * (grad111 - grad011);
        double xy1 = x01 + v * (x11 - x01);
        return xy0 + w * (xy1 - xy0);
    }

    // ------------------------------------------------------------------
    // Smear-free 3D noise on already offset coordinates.
    // ------------------------------------------------------------------
    private static double evalNoSmear(byte[] p, double d, double e, double f) {
        // Same kernel as evalNoSmear2D, but the y lattice terms are computed from e here.
        int ix = (int) d;
        if (d < ix) ix--;
        int iy = (int) e;
        if (e < iy) iy--;
        int iz = (int) f;
        if (f < iz) iz--;
        double dx = d - ix;
        double dy = e - iy;
        double dz = f - iz;
        int p0 = p[ix & 255] & 255;
        int p1 = p[(ix + 1) & 255] & 255;
        int p00 = p[(p0 + iy) & 255] & 255;
        int p01 = p[(p0 + iy + 1) & 255] & 255;
        int p10 = p[(p1 + iy) & 255] & 255;
        int p11 = p[(p1 + iy + 1) & 255] & 255;
        int h0 = p[(p00 + iz) & 255] & 15;
        int h1 = p[(p10 + iz) & 255] & 15;
        int h2 = p[(p01 + iz) & 255] & 15;
        int h3 = p[(p11 + iz) & 255] & 15;
        int h4 = p[(p00 + iz + 1) & 255] & 15;
        int h5 = p[(p10 + iz + 1) & 255] & 15;
        int h6 = p[(p01 + iz + 1) & 255] & 15;
        int h7 = p[(p11 + iz + 1) & 255] & 15;
        double dx1 = dx - 1.0D;
        double dy1 = dy - 1.0D;
        double dz1 = dz - 1.0D;

        double grad000 = GXD[h0] * dx + GYD[h0] * dy + GZD[h0] * dz;
        double grad100 = GXD[h1] * dx1 + GYD[h1] * dy + GZD[h1] * dz;
        double grad010 = GXD[h2] * dx + GYD[h2] * dy1 + GZD[h2] * dz;
        double grad110 = GXD[h3] * dx1 + GYD[h3] * dy1 + GZD[h3] * dz;
        double grad001 = GXD[h4] * dx + GYD[h4] * dy + GZD[h4] * dz1;
        double grad101 = GXD[h5] * dx1 + GYD[h5] * dy + GZD[h5] * dz1;
        double grad011 = GXD[h6] * dx + GYD[h6] * dy1 + GZD[h6] * dz1;
        double grad111 = GXD[h7] * dx1 + GYD[h7] * dy1 + GZD[h7] * dz1;

        double u = dx * dx * dx * (dx * (dx * 6.0D - 15.0D) + 10.0D);
        // Fade of dy. Here the y weight and the y gradient terms both come from the same unsmeared
        // dy.
        double v = dy * dy * dy * (dy * (dy * 6.0D - 15.0D) + 10.0D);
        double w = dz * dz * dz * (dz * (dz * 6.0D - 15.0D) + 10.0D);

        double x00 = grad000 + u * (grad100 - grad000);
        double x10 = grad010 + u * (grad110 - grad010);
        double xy0 = x00 + v * (x10 - x00);
        double x01 = grad001 + u * (grad101 - grad001);
        double x11 = grad011 + u * (grad111 - grad011);
        double xy1 = x01 + v * (x11 - x01);
        return xy0 + w * (xy1 - xy0);
    }

    /**
     * Mirrors {@link ImprovedNoise#noise(double, double, double, double, double)} on a raw permutation
     * table: {@code gap} is the y scale and {@code lim} the y max of the smearing.
     */
    private static double eval(byte[] p, double xo, double yo, double zo,
                               double x, double y, double z, double gap, double lim) {
        // The offsets are added here, after any wrap done by the caller, matching evalPerlin's
        // coordinate order.
        double d = x + xo;
        double e = y + yo;
        double f = z + zo;

        int ix = (int) d;
        if (d < ix) ix--;

        int iy = (int) e;
        if (e < iy) iy--;

        int iz = (int) f;
        if (f < iz) iz--;

        double dx = d - ix;
        double dy = e - iy;
        double dz = f - iz;

        double yScale;
        // With a nonzero gap, dy is snapped down to a multiple of gap. The snapped amount is
        // capped by lim when 0 <= lim < dy; a negative lim leaves dy as the cap.
        if (gap != 0.0D) {
            double maxDeltaP;
            if (lim >= 0.0D && lim < dy) {
                maxDeltaP = lim;
            } else {
                maxDeltaP = dy;
            }
            // 1.0E-7F is a float literal widened to double, not the double 1e-7, and the bit-exact
            // result depends on that. Example: dy = 0.7, lim = 0.5, gap = 0.25 gives q of about
            // 2.0000001, so qi = 2, yScale = 0.5 and smearY is about 0.2.
            double q = maxDeltaP / gap + 1.0E-7F;
            int qi = (int) q;
            if (q < qi) qi--;
            yScale = qi * gap;
        } else {
            yScale = 0.0D;
        }
        // The smeared y is used only in the gradient dot products below.
        double smearY = dy - yScale;

        int p0 = p[ix & 255] & 255;
        int p1 = p[(ix + 1) & 255] & 255;
        int p00 = p[(p0 + iy) & 255] & 255;
        int p01 = p[(p0 + iy + 1) & 255] & 255;
        int p10 = p[(p1 + iy) & 255] & 255;
        int p11 = p[(p1 + iy + 1) & 255] & 255;
        int h0 = p[(p00 + iz) & 255] & 15;
        int h1 = p[(p10 + iz) & 255] & 15;
        int h2 = p[(p01 + iz) & 255] & 15;
        int h3 = p[(p11 + iz) & 255] & 15;
        int h4 = p[(p00 + iz + 1) & 255] & 15;
        int h5 = p[(p10 + iz + 1) & 255] & 15;
        int h6 = p[(p01 + iz + 1) & 255] & 15;
        int h7 = p[(p11 + iz + 1) & 255] & 15;
        double dx1 = dx - 1.0D;
        // The upper-corner y distance is taken from smearY, not from dy.
        double dy1 = smearY - 1.0D;
        double dz1 = dz - 1.0D;

        double grad000 = GXD[h0] * dx + GYD[h0] * smearY + GZD[h0] * dz;
        double grad100 = GXD[h1] * dx1 + GYD[h1] * smearY + GZD[h1] * dz;
        double grad010 = GXD[h2] * dx + GYD[h2] * dy1 + GZD[h2] * dz;
        double grad110 = GXD[h3] * dx1 + GYD[h3] * dy1 + GZD[h3] * dz;
        double grad001 = GXD[h4] * dx + GYD[h4] * smearY + GZD[h4] * dz1;
        double grad101 = GXD[h5] * dx1 + GYD[h5] * smearY + GZD[h5] * dz1;
        double grad011 = GXD[h6] * dx + GYD[h6] * dy1 + GZD[h6] * dz1;
        double grad111 = GXD[h7] * dx1 + GYD[h7] * dy1 + GZD[h7] * dz1;

        double u = dx * dx * dx * (dx * (dx * 6.0D - 15.0D) + 10.0D);
        // The y fade uses the unsmeared dy, while the gradients use smearY.
        double v = dy * dy * dy * (dy * (dy * 6.0D - 15.0D) + 10.0D);
        double w = dz * dz * dz * (dz * (dz * 6.0D - 15.0D) + 10.0D);

        double x00 = grad000 + u * (grad100 - grad000);
        double x10 = grad010 + u * (grad110 - grad010);
        double xy0 = x00 + v * (x10 - x00);
        double x01 = grad001 + u * (grad101 - grad001);
        double x11 = grad011 + u * (grad111 - grad011);
        double xy1 = x01 + v * (x11 - x01);
        return xy0 + w * (xy1 - xy0);
    }

    // ------------------------------------------------------------------
    // Verification.
    // ------------------------------------------------------------------
    public static double verify(double fast, double ref) {
        // Each verified probe stands for CHECK_MASK + 1 calls.
        CALLS.add(CHECK_MASK + 1L);
        // Counts probes that actually ran the reference, whichever selector chose them.
        CHECKS.increment();

        // The results are compared by raw bits, so values that merely compare equal as doubles can
        // still differ. The second clause lets +0.0 and -0.0 pass as equal.
        if (Double.doubleToRawLongBits(fast) != Double.doubleToRawLongBits(ref)
                && !(fast == 0.0D && ref == 0.0D)) {
            MISMATCHES.increment();
            // The error is logged when this call flips the latch. Later mismatches only increment
            // the counter.
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG improved_noise_fast] DIFFERS from vanilla (fast={} vs ref={}); switched OFF for this run",
                        fast, ref);
            }
            // On a mismatch the caller gets the vanilla value, so this sample still matches
            // vanilla.
            return ref;
        }
        // Reached only when the bits match, or when both values are zeros.
        return fast;
    }
}
