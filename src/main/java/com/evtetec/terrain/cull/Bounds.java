/*
 * Compiles a density function tree, at one fixed (x, z) column, into a tree of interval nodes that
 * bound its value over a y range. compile recurses over the function types it knows, maps each to
 * a node, folds any subtree whose parts are all y-independent into a Const, and throws Unsupported
 * for any other type. Each node's eval writes a low and high bound into out[0] and out[1],
 * evaluating children into the same array and saving values in locals before reusing it. upper
 * returns the high bound over [yLo, yHi], skipping eval for a constant root.
 */
package com.evtetec.terrain.cull;

import java.util.function.UnaryOperator;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Interval bounds of a density function over a y range at a fixed column.
 * Function types that cannot be bounded throw {@link Unsupported}.
 */
public final class Bounds {
    // Bound applied to BlendedNoise when the y range is non-negative.
    public static final double BLENDED_MAX_FOR_NONNEGATIVE_Y = 2.01;

    /**
     * Thrown for a density function type that cannot be bounded.
     */
    public static final class Unsupported extends RuntimeException {
        public Unsupported(String what) {
            // Uses the Throwable constructor with suppression and stack-trace capture turned off,
            // so throwing it records no stack trace.
            super(what, null, false, false);
        }
    }

    /**
     * The interval of one density function over a y range.
     */
    public abstract static class N {
        /**
         * lo and hi are set only by Const; other nodes compute their interval in eval, and bin and
         * upper read these fields only when constant is true.
         */
        double lo;
        double hi;
        /** True when the whole subtree is y-independent and [lo, hi] is its interval. */
        boolean constant;

        /**
         * Writes the low bound to out[0] and the high bound to out[1]; out needs a length of at
         * least 2.
         */
        abstract void eval(int yLo, int yHi, double[] out);
    }

    private static final class Const extends N {
        Const(double lo, double hi) {
            this.lo = lo;
            this.hi = hi;
            this.constant = true;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            out[0] = this.lo;
            out[1] = this.hi;
        }
    }

    /** YClampedGradient is monotone in y, so the endpoints bound it. */
    private static final class YGrad extends N {
        final DensityFunction f;
        final int x;
        final int z;

        YGrad(DensityFunction f, int x, int z) {
            this.f = f;
            this.x = x;
            this.z = z;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            // Samples f at yLo and yHi in this column and orders the two results; this node is
            // never constant, so it samples on every eval.
            double a = this.f.m_207386_(new DensityFunction.SinglePointContext(this.x, yLo, this.z));
            double b = this.f.m_207386_(new DensityFunction.SinglePointContext(this.x, yHi, this.z));
            out[0] = Math.min(a, b);
            out[1] = Math.max(a, b);
        }
    }

    private static final class Blended extends N {
        final double staticMax;

        Blended(double staticMax) {
            this.staticMax = staticMax;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            // Symmetric interval [-b, b]: b is staticMax, capped at BLENDED_MAX_FOR_NONNEGATIVE_Y
            // when yLo is at least 0; for example staticMax 3.5 gives [-2.01, 2.01] at yLo 10 and
            // [-3.5, 3.5] at yLo -5.
            double b = yLo >= 0 ? Math.min(BLENDED_MAX_FOR_NONNEGATIVE_Y, this.staticMax) : this.staticMax;
            out[0] = -b;
            out[1] = b;
        }
    }

    private static final class Interp extends N {
        final N inner;

        Interp(N inner) {
            this.inner = inner;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            // Union of the inner bounds at the two ends of the range.
            this.inner.eval(yLo, yLo, out);
            // Saves the first result before the second eval overwrites out.
            double l = out[0];
            double h = out[1];
            this.inner.eval(yHi, yHi, out);
            out[0] = Math.min(l, out[0]);
            out[1] = Math.max(h, out[1]);
        }
    }

    private static final class Bin extends N {
        final int op; // 0 add, 1 mul, 2 min, 3 max
        final N a;
        final N b;
        final double[] tmp = new double[2];

        Bin(int op, N a, N b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            // Evaluates a, keeps its bounds in locals because b's eval reuses out, then merges
            // them by op.
            this.a.eval(yLo, yHi, out);
            double alo = out[0];
            double ahi = out[1];
            this.b.eval(yLo, yHi, out);
            combine(this.op, alo, ahi, out[0], out[1], out);
        }
    }

    /**
     * Interval arithmetic per op code: 0 adds matching ends, 2 and 3 take the min or max of
     * matching ends, and any other code multiplies.
     */
    private static void combine(int op, double alo, double ahi, double blo, double bhi, double[] out) {
        switch (op) {
            case 0 -> {
                out[0] = alo + blo;
                out[1] = ahi + bhi;
            }
            case 2 -> {
                out[0] = Math.min(alo, blo);
                out[1] = Math.min(ahi, bhi);
            }
            case 3 -> {
                out[0] = Math.max(alo, blo);
                out[1] = Math.max(ahi, bhi);
            }
            default -> {
                // The product interval is the min and max of the four end products; for example
                // [-2, 3] * [4, 5] gives -8, -10, 12, 15, so [-10, 15].
                double p1 = alo * blo;
                double p2 = alo * bhi;
                double p3 = ahi * blo;
                double p4 = ahi * bhi;
                if (Double.isNaN(p1) || Double.isNaN(p2) || Double.isNaN(p3) || Double.isNaN(p4)) {
                    // An infinite factor times 0: fall back to the unbounded interval.
                    out[0] = Double.NEGATIVE_INFINITY;
                    out[1] = Double.POSITIVE_INFINITY;
                } else {
                    out[0] = Math.min(Math.min(p1, p2), Math.min(p3, p4));
                    out[1] = Math.max(Math.max(p1, p2), Math.max(p3, p4));
                }
            }
        }
    }

    /** MulOrAdd: one interval and one constant. */
    private static final class MulC extends N {
        final N a;
        final double c;
        final boolean add;

        MulC(N a, double c, boolean add) {
            this.a = a;
            this.c = c;
            this.add = add;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            this.a.eval(yLo, yHi, out);
            if (this.add) {
                out[0] += this.c;
                out[1] += this.c;
            } else {
                // A negative c swaps the ends, hence the min and max; for example [1, 3] * -2
                // gives [-6, -2]. A NaN from an infinite end times 0 widens to the whole line.
                double p = out[0] * this.c;
                double q = out[1] * this.c;
                if (Double.isNaN(p) || Double.isNaN(q)) {
                    out[0] = Double.NEGATIVE_INFINITY;
                    out[1] = Double.POSITIVE_INFINITY;
                } else {
                    out[0] = Math.min(p, q);
                    out[1] = Math.max(p, q);
                }
            }
        }
    }

    private static final class Map1 extends N {
        final N a;
        final DensityFunctions.Mapped m;
        /**
         * even selects the fold-at-zero handling used for ABS and SQUARE.
         */
        final boolean even; // ABS or SQUARE

        Map1(N a, DensityFunctions.Mapped m) {
            this.a = a;
            this.m = m;
            this.even = m.f_208654_() == DensityFunctions.Mapped.Type.ABS
                    || m.f_208654_() == DensityFunctions.Mapped.Type.SQUARE;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            this.a.eval(yLo, yHi, out);
            double l = out[0];
            double h = out[1];
            // Maps both ends; for example SQUARE on [-3, 2] gives 9 and 4, and since the range
            // straddles 0 the result is [0, 9].
            double tl = this.m.m_207382_(l);
            double th = this.m.m_207382_(h);
            if (this.even) {
                // Monotone on each half of the domain.
                if (l >= 0.0) {
                    out[0] = tl;
                    out[1] = th;
                } else if (h <= 0.0) {
                    out[0] = th;
                    out[1] = tl;
                } else {
                    out[0] = 0.0;
                    out[1] = Math.max(tl, th);
                }
            } else {
                // The other mapped types are monotone increasing.
                out[0] = tl;
                out[1] = th;
            }
        }
    }

    private static final class Clamp1 extends N {
        final N a;
        final double min;
        final double max;

        Clamp1(N a, double min, double max) {
            this.a = a;
            this.min = min;
            this.max = max;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            this.a.eval(yLo, yHi, out);
            // Clamps each end into [min, max]; for example [-5, 0.5] clamped to [-1, 1] gives [-1,
            // 0.5].
            out[0] = Math.max(this.min, Math.min(this.max, out[0]));
            out[1] = Math.max(this.min, Math.min(this.max, out[1]));
        }
    }

    private static final class Range extends N {
        final N in;
        final N whenIn;
        final N whenOut;
        final double lo;
        final double hi;

        Range(N in, double lo, double hi, N whenIn, N whenOut) {
            this.in = in;
            this.lo = lo;
            this.hi = hi;
            this.whenIn = whenIn;
            this.whenOut = whenOut;
        }

        @Override
        void eval(int yLo, int yHi, double[] out) {
            this.in.eval(yLo, yHi, out);
            double l = out[0];
            double h = out[1];
            // Input fully inside [lo, hi) uses whenIn, fully outside uses whenOut, and a straddle
            // takes the union of both; for example lo 0, hi 1 with input [0.2, 0.8] uses whenIn
            // alone, while [-0.5, 0.5] unions both.
            if (l >= this.lo && h < this.hi) {
                this.whenIn.eval(yLo, yHi, out);
            } else if (h < this.lo || l >= this.hi) {
                this.whenOut.eval(yLo, yHi, out);
            } else {
                this.whenIn.eval(yLo, yHi, out);
                double al = out[0];
                double ah = out[1];
                this.whenOut.eval(yLo, yHi, out);
                out[0] = Math.min(al, out[0]);
                out[1] = Math.max(ah, out[1]);
            }
        }
    }

    private Bounds() {
    }

    private static N bin(int op, N a, N b) {
        // Folds two constant children into a Const now, so eval never walks them.
        if (a.constant && b.constant) {
            double[] o = new double[2];
            combine(op, a.lo, a.hi, b.lo, b.hi, o);
            return new Const(o[0], o[1]);
        }
        return new Bin(op, a, b);
    }

    /**
     * Compiles the bounds of {@code f} at column (x, z). Flat caches are
     * sampled through {@code wrap}.
     */
    public static N compile(DensityFunction f, int x, int z, UnaryOperator<DensityFunction> wrap) {
        if (f instanceof DensityFunctions.Constant c) {
            // A Constant gives a point interval.
            return new Const(c.f_208607_(), c.f_208607_());
        }
        if (f instanceof DensityFunctions.Marker m) {
            switch (m.m_207136_()) {
                case FlatCache, Cache2D -> {
                    // y-independent: sample the wrapped function once at this column.
                    double v = ((UnaryOperator<DensityFunction>) wrap).apply(m)
                            .m_207386_(new DensityFunction.SinglePointContext(x, 0, z));
                    return new Const(v, v);
                }
                case Interpolated -> {
                    N inner = compile(m.m_207056_(), x, z, wrap);
                    // An Interpolated marker over a constant subtree adds nothing, so the constant
                    // is returned directly.
                    return inner.constant ? inner : new Interp(inner);
                }
                // Other marker kinds are bounded through the function they wrap.
                default -> {
                    return compile(m.m_207056_(), x, z, wrap);
                }
            }
        }
        if (f instanceof DensityFunctions.Ap2 a) {
            N l = compile(a.m_207185_(), x, z, wrap);
            N r = compile(a.m_207190_(), x, z, wrap);
            // Maps ADD, MUL, MIN and MAX to the op codes 0 to 3 that combine reads.
            return switch (a.m_207119_()) {
                case ADD -> bin(0, l, r);
                case MUL -> bin(1, l, r);
                case MIN -> bin(2, l, r);
                case MAX -> bin(3, l, r);
            };
        }
        if (f instanceof DensityFunctions.MulOrAdd ma) {
            N a = compile(ma.m_207305_(), x, z, wrap);
            boolean add = ma.f_208746_() == DensityFunctions.MulOrAdd.Type.ADD;
            if (a.constant) {
                // Collapse to a constant leaf.
                double[] o = new double[2];
                // Runs the node's eval once with dummy y values, which is sound because a constant
                // child ignores y.
                new MulC(a, ma.f_208750_(), add).eval(0, 0, o);
                return new Const(o[0], o[1]);
            }
            return new MulC(a, ma.f_208750_(), add);
        }
        if (f instanceof DensityFunctions.Mapped mp) {
            N a = compile(mp.m_207305_(), x, z, wrap);
            if (a.constant) {
                double[] o = new double[2];
                // Same fold as MulOrAdd: with a constant child the y arguments do not matter.
                new Map1(a, mp).eval(0, 0, o);
                return new Const(o[0], o[1]);
            }
            return new Map1(a, mp);
        }
        if (f instanceof DensityFunctions.Clamp cl) {
            N a = compile(cl.m_207305_(), x, z, wrap);
            if (a.constant) {
                double[] o = new double[2];
                new Clamp1(a, cl.m_207402_(), cl.m_207401_()).eval(0, 0, o);
                return new Const(o[0], o[1]);
            }
            return new Clamp1(a, cl.m_207402_(), cl.m_207401_());
        }
        if (f instanceof DensityFunctions.YClampedGradient) {
            return new YGrad(f, x, z);
        }
        if (f instanceof DensityFunctions.RangeChoice rc) {
            N in = compile(rc.f_208823_(), x, z, wrap);
            N a = compile(rc.f_208826_(), x, z, wrap);
            N b = compile(rc.f_208827_(), x, z, wrap);
            Range r = new Range(in, rc.f_208824_(), rc.f_208825_(), a, b);
            // Folds only when the input and both branches are y-independent; otherwise the Range
            // node is evaluated per call.
            if (in.constant && a.constant && b.constant) {
                double[] o = new double[2];
                r.eval(0, 0, o);
                return new Const(o[0], o[1]);
            }
            return r;
        }
        if (f instanceof DensityFunctions.BlendDensity bd) {
            // A BlendDensity is bounded by its wrapped function alone.
            return compile(bd.m_207189_(), x, z, wrap);
        }
        if (f instanceof DensityFunctions.BlendAlpha || f instanceof DensityFunctions.BlendOffset) {
            // BlendAlpha and BlendOffset are sampled once at y 0 and treated as constant for this
            // column.
            double v = f.m_207386_(new DensityFunction.SinglePointContext(x, 0, z));
            return new Const(v, v);
        }
        if (f instanceof DensityFunctions.HolderHolder hh) {
            // Compiles the function that the holder resolves to.
            return compile(hh.f_208636_().m_203334_(), x, z, wrap);
        }
        if (f instanceof BlendedNoise bn) {
            // staticMax is the noise's m_207401_ value.
            return new Blended(bn.m_207401_());
        }
        if (
                f instanceof DensityFunctions.Noise
                        || f instanceof DensityFunctions.ShiftedNoise
                        || f instanceof DensityFunctions.WeirdScaledSampler
                        || f instanceof DensityFunctions.Shift
                        || f instanceof DensityFunctions.ShiftA
                        || f instanceof DensityFunctions.ShiftB
                        || f instanceof DensityFunctions.Spline
        ) {
            // Static min/max of the function.
            return new Const(f.m_207402_(), f.m_207401_());
        }
        // Any other type aborts the whole compile with Unsupported naming the class.
        throw new Unsupported(f.getClass().getName());
    }

    /**
     * An upper bound of the compiled root over [yLo, yHi].
     */
    public static double upper(N root, int yLo, int yHi, double[] scratch) {
        // A constant root returns hi directly and leaves scratch untouched.
        if (root.constant) {
            return root.hi;
        }
        // scratch needs a length of at least 2; the low bound eval leaves in scratch[0] is
        // ignored.
        root.eval(yLo, yHi, scratch);
        return scratch[1];
    }
}
