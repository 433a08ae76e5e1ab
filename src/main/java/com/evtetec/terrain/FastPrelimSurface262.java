/*
 * Finds, for one block column, the highest Y on a fixed cell grid where a density tree turns
 * positive, the way the wrapped `FindTopSurface` does, but with a precompiled tree. `compile`
 * unwraps the function, reads its parts by reflection, and turns the density into a `Node` tree
 * whose purely 2D subtrees become numbered slots. It also binds the noises of those subtrees and
 * of the upper bound to the given `RandomState`. `compute` fills the slots once per column and
 * then walks Y downward through `eval`. Callers sample results with `takeReferee`, pass fast and
 * reference values to `verify`, and the shared `off` flag disables `compile` for the rest of the
 * run after any difference.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Fast evaluation of a {@code FindTopSurface} preliminary surface level.
 *
 * <p>The density tree is flattened once per {@code RandomState}: purely 2D subtrees are evaluated
 * once per column with a {@link DensityFunction.SinglePointContext}, the remaining nodes are evaluated
 * per probed Y. Any unknown density type, interpolated marker or shape mismatch makes
 * {@link #compile(DensityFunction, RandomState)} return {@code null}, so the native function runs.
 *
 * <p>A referee ({@link #takeReferee()}, {@link #verify(int, int, int, int)}) compares sampled results
 * with the reference, returns the reference on any difference and switches the fast path off for the run.
 */
public final class FastPrelimSurface262 {

    /**
     * Common prefix of every system property read below.
     */
    private static final String P = "structure_omg_optimization.terrain.";

    /**
     * `Boolean.getBoolean` is true only when the property exists and equals "true", ignoring case,
     * so the fast path is off unless asked for.
     */
    public static final boolean ENABLED = Boolean.getBoolean(P + "prelim_surface262");
    public static final boolean CHECK_ALL = Boolean.getBoolean(P + "prelim_surface262.check_all");
    /** Plant the referee: verify shifts the fast value by 8 so every checked call differs from the reference. */
    public static final boolean PLANT = "prelim_surface262".equals(System.getProperty(P + "plant"));

    /**
     * How many of the first calls `takeReferee` always checks; the value comes from `RefereeDiet`.
     */
    private static final long CHECK_FIRST = RefereeDiet.first(300L, 60L);
    /**
     * Used as a bit mask in `takeReferee`, so the test picks every multiple of this value when it
     * is a power of two.
     */
    private static final long CHECK_EVERY = RefereeDiet.every(256L, 2048L);

    /**
     * Counts every `compute` call, including the early return when the scan range is empty.
     */
    public static final LongAdder CALLS = new LongAdder();
    /**
     * `verify` calls; `MISMATCHES` counts the ones whose result differed from the reference.
     */
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    /**
     * Call sequence shared by all threads; the first value handed out is 1, so `CHECK_FIRST` calls
     * pass the first-calls test.
     */
    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * Set once by `verify` and never cleared; volatile so other threads see it in `usable()` and
     * stop compiling.
     */
    private static volatile boolean off;

    // ── density-tree ops ────────────────────────────────────────────────────────────────────────

    private static final int OP_CONST = 0, OP_2D = 1, OP_YGRAD = 2;
    private static final int OP_ADD = 3, OP_MUL = 4, OP_MIN = 5, OP_MAX = 6;
    private static final int OP_CLAMP = 7;
    private static final int OP_ABS = 8, OP_SQUARE = 9, OP_CUBE = 10, OP_HALF_NEG = 11,
        OP_QUARTER_NEG = 12, OP_SQUEEZE = 13, OP_INVERT = 14;
    private static final int OP_RANGE = 15, OP_INTERVAL = 16;

    /**
     * One compiled density operation. `value1`/`value2` hold the constant, clamp bounds, range
     * bounds, gradient values or the second argument's min/max, depending on `op`. `index1` is the
     * 2D slot, and `index1`/`index2` are the gradient's fromY/toY. `childA` is the input, and
     * `thresholds`/`branches` serve only `OP_INTERVAL`.
     */
    private static final class Node {
        final int op;
        final double value1, value2;
        final int index1, index2;
        final Node childA, childB, childC;
        final double[] thresholds;
        final Node[] branches;

        Node(int op, double value1, double value2, int index1, int index2,
             Node childA, Node childB, Node childC, double[] thresholds, Node[] branches) {
            this.op = op;
            this.value1 = value1;
            this.value2 = value2;
            this.index1 = index1;
            this.index2 = index2;
            this.childA = childA;
            this.childB = childB;
            this.childC = childC;
            this.thresholds = thresholds;
            this.branches = branches;
        }
    }

    /**
     * Per-Y tree; its `OP_2D` leaves index into the array of column values that `compute` fills
     * from `fns2d`.
     */
    private final Node root;
    /** Flattened Y-independent (purely 2D) subtrees — evaluated once per column, not per probed cell. */
    private final DensityFunction[] fns2d;
    /** 2D upper bound of the scan, evaluated once per column. */
    private final DensityFunction upperBound;
    /**
     * Lowest Y the scan reaches, and the result when no cell is positive.
     */
    private final int lowerBound;
    /**
     * Step between probed Y values; `compile` rejects values of zero or below.
     */
    private final int cellHeight;

    /**
     * Per-thread buffer for the column's 2D values, so `compute` does not allocate an array per
     * call; `compute` replaces it when `fns2d` is longer.
     */
    private static final ThreadLocal<double[]> SCRATCH = ThreadLocal.withInitial(() -> new double[16]);

    private FastPrelimSurface262(Node root, DensityFunction[] fns2d, DensityFunction upperBound,
                                 int lowerBound, int cellHeight) {
        this.root = root;
        this.fns2d = fns2d;
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        this.cellHeight = cellHeight;
    }

    /**
     * `compile` checks this, so after a mismatch no new instances are built, while instances built
     * earlier keep existing.
     */
    public static boolean usable() {
        return ENABLED && !off;
    }

    /**
     * Each call consumes one sequence number whether or not it is checked. Every call is checked
     * when `CHECK_ALL` or `PLANT` is set.
     */
    public static boolean takeReferee() {
        long n = SEQ.incrementAndGet();
        return CHECK_ALL || PLANT || n <= CHECK_FIRST || (n & (CHECK_EVERY - 1)) == 0L;
    }

    /** Referee: corrects toward the reference and switches OFF for the run on any difference. */
    public static int verify(int fast, int ref, int x, int z) {
        // Counted before the comparison, so `CHECKED` minus `MISMATCHES` is the number of agreeing
        // checks.
        CHECKED.increment();
        int chk = PLANT ? fast + 8 : fast;
        if (chk != ref) {
            MISMATCHES.increment();
            // Only the first mismatch logs; later ones just count and return the reference.
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error(
                    "[Structure OMG prelim_surface262] DIFFERS at ({},{}) (fast={} vs ref={}); switched OFF for this run",
                    x, z, chk, ref);
            }
            return ref;
        }
        // Returns `fast`, not `chk`, so in plant mode a value that matched still comes from the
        // fast path unshifted.
        return fast;
    }

    /** {@code new FindTopSurface(density, upperBound, lowerBound, cellHeight).compute(ctx)} refactored. */
    public int compute(int blockX, int blockZ) {
        // All 2D inputs and the upper bound are read at y = 0, which is valid only because
        // `compile` admitted them solely when `is2D` holds.
        DensityFunction.SinglePointContext ctx2d = new DensityFunction.SinglePointContext(blockX, 0, blockZ);
        int ch = cellHeight;
        // `Mth.floor` rounds toward negative infinity, so `top` snaps down to the cell grid: with
        // an upper bound of 70.5 and cell height 8, 70.5 / 8 = 8.81 gives 8 and `top` = 64. With
        // -3, the quotient -0.375 gives -1 and `top` = -8.
        int top = Mth.floor(upperBound.compute(ctx2d) / ch) * ch;
        int lo = lowerBound;
        // An empty scan range returns the lower bound without computing any 2D input.
        if (top <= lo) {
            CALLS.increment();
            return lo;
        }
        double[] v2d = SCRATCH.get();
        // The buffer may be longer than needed; only the first `fns2d.length` entries are written
        // and read.
        if (v2d.length < fns2d.length) {
            v2d = new double[fns2d.length];
            SCRATCH.set(v2d);
        }
        for (int k = 0; k < fns2d.length; k++) {
            v2d[k] = fns2d[k].compute(ctx2d);
        }
        CALLS.increment();
        // Scans from the top down, so the highest positive cell wins. With `top` 64, `lo` 0 and
        // step 8, Y values 64, 56, …, 0 are probed. If `lo` is off-grid, the last probe stays
        // above it and the final return gives `lo`.
        for (int y = top; y >= lo; y -= ch) {
            // Strictly greater than zero; a density of exactly 0, or NaN, does not count as
            // surface.
            if (eval(root, y, v2d) > 0.0D) {
                return y;
            }
        }
        return lo;
    }

    /**
     * Recursive interpreter of the compiled tree for one Y. Only `OP_YGRAD` reads `y`, and `OP_2D`
     * reads the precomputed column values.
     */
    private static double eval(Node n, int y, double[] v2d) {
        return switch (n.op) {
            case OP_CONST -> n.value1;
            case OP_2D -> v2d[n.index1];
            // YClampedGradient: Mth.clampedMap(y, fromY, toY, fromValue, toValue)
            case OP_YGRAD -> Mth.clampedMap(y, n.index1, n.index2, n.value1, n.value2);
            case OP_ADD -> eval(n.childA, y, v2d) + eval(n.childB, y, v2d);
            case OP_MUL -> eval(n.childA, y, v2d) * eval(n.childB, y, v2d);
            // TwoArgType.MIN: first arg below the second's minimum ⇒ min is the first ⇒ skip second (identical result).
            case OP_MIN -> {
                double a = eval(n.childA, y, v2d);
                // `value1` holds the second argument's `minValue()`, so if `a` is below it the
                // second argument can never be smaller and is not evaluated.
                yield a < n.value1 ? a : Math.min(a, eval(n.childB, y, v2d));
            }
            // TwoArgType.MAX: first arg above the second's maximum ⇒ max is the first ⇒ skip second (identical result).
            case OP_MAX -> {
                double a = eval(n.childA, y, v2d);
                // `value2` holds the second argument's `maxValue()`; an `a` above it is already
                // the maximum.
                yield a > n.value2 ? a : Math.max(a, eval(n.childB, y, v2d));
            }
            // Clamp bounds come from the Clamp function's own `minValue()`/`maxValue()`, stored at
            // build time.
            case OP_CLAMP -> Mth.clamp(eval(n.childA, y, v2d), n.value1, n.value2);
            case OP_ABS -> Math.abs(eval(n.childA, y, v2d));
            case OP_SQUARE -> {
                double v = eval(n.childA, y, v2d);
                yield v * v;
            }
            case OP_CUBE -> {
                double v = eval(n.childA, y, v2d);
                yield v * v * v;
            }
            case OP_HALF_NEG -> {
                double v = eval(n.childA, y, v2d);
                // Non-positive values are halved: -4 gives -2, while 3 stays 3.
                yield v > 0.0D ? v : v * 0.5D;
            }
            case OP_QUARTER_NEG -> {
                double v = eval(n.childA, y, v2d);
                yield v > 0.0D ? v : v * 0.25D;
            }
            case OP_SQUEEZE -> {
                double c = Mth.clamp(eval(n.childA, y, v2d), -1.0D, 1.0D);
                // Input clamped to [-1, 1] first; at c = 1 this gives 0.5 - 1/24, about 0.458, and
                // at c = -1 about -0.458.
                yield c / 2.0D - c * c * c / 24.0D;
            }
            // An input of 0 gives infinity rather than an exception.
            case OP_INVERT -> 1.0D / eval(n.childA, y, v2d);
            case OP_RANGE -> {
                double v = eval(n.childA, y, v2d);
                // Range is half-open: `v` equal to `value1` takes `childB`, and `v` equal to
                // `value2` takes `childC`.
                yield (v >= n.value1 && v < n.value2) ? eval(n.childB, y, v2d) : eval(n.childC, y, v2d);
            }
            case OP_INTERVAL -> {
                double v = eval(n.childA, y, v2d);
                double[] thr = n.thresholds;
                // Picks the first threshold above `v`, or the last branch when none is. With
                // thresholds {0, 1}, v = 0.5 takes branch 1 and v = 2 takes branch 2. `buildExact`
                // ensures there is one more branch than thresholds.
                int idx = thr.length;
                for (int i = 0; i < thr.length; i++) {
                    if (v < thr[i]) { idx = i; break; }
                }
                yield eval(n.branches[idx], y, v2d);
            }
            // NaN compares false against 0, so an unknown op never marks a surface.
            default -> Double.NaN;
        };
    }

    // ── compile ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Compiles a preliminary surface level function. Walks holder/marker passthroughs down to the
     * {@code FindTopSurface}, builds the node tree and wires the noises of the 2D inputs to the
     * instances of {@code rs}. {@code null} = any doubt ⇒ native.
     */
    public static FastPrelimSurface262 compile(DensityFunction prelim, RandomState rs) {
        if (prelim == null || !usable()) {
            return null;
        }
        try {
            // unwrap holders and markers (bounded depth)
            DensityFunction cur = prelim;
            // At most eight wrappers are peeled; deeper nesting leaves a wrapper in `cur` and the
            // class-name test below rejects it.
            for (int d = 0; d < 8; d++) {
                if (cur instanceof DensityFunctions.HolderHolder h) {
                    cur = h.function().value();
                } else if (cur instanceof DensityFunctions.MarkerOrMarked m) {
                    cur = m.wrapped();
                } else {
                    break;
                }
            }
            if (!"FindTopSurface".equals(cur.getClass().getSimpleName())) {
                return null;
            }
            // Components are read by reflection through `call`; a missing accessor throws and
            // lands in the catch below, giving `null`.
            DensityFunction density = (DensityFunction) call(cur, "density");
            DensityFunction upper = (DensityFunction) call(cur, "upperBound");
            int lower = (Integer) call(cur, "lowerBound");
            int cellH = (Integer) call(cur, "cellHeight");
            // The upper bound is evaluated once per column at y = 0, so it must be Y-independent.
            if (density == null || upper == null || cellH <= 0 || !is2D(upper)) {
                return null;
            }

            List<DensityFunction> fns = new ArrayList<>();
            IdentityHashMap<DensityFunction, Integer> fnMap = new IdentityHashMap<>();
            // `fns` collects the distinct 2D subtrees in slot order, and `fnMap` maps each
            // instance to its slot so a shared subtree is computed once per column.
            Node root = buildExact(density, fns, fnMap, 0);
            // More than 64 2D inputs is refused and left to the native function.
            if (root == null || fns.size() > 64) {
                return null;
            }

            // resolve holders, fold blend_alpha/blend_offset to constants and bind unbound noises
            // to the RandomState's instances.
            DensityFunction.Visitor noiseWirer = new DensityFunction.Visitor() {
                @Override
                public DensityFunction apply(DensityFunction df) {
                    // `mapAll` hands each node to `apply`, so holders are replaced by their
                    // referenced function.
                    if (df instanceof DensityFunctions.HolderHolder h) {
                        return h.function().value();
                    }
                    // blend_alpha = 1 / blend_offset = 0
                    String sn = df.getClass().getSimpleName();
                    if ("BlendAlpha".equals(sn)) {
                        return DensityFunctions.constant(1.0D);
                    }
                    if ("BlendOffset".equals(sn)) {
                        return DensityFunctions.constant(0.0D);
                    }
                    return df;
                }

                @Override
                public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder nh) {
                    // Only noise holders without a bound noise are rebound, and only when a
                    // `RandomState` was given; the noise is looked up by its registry key.
                    if (nh.noise() == null && rs != null) {
                        Optional<ResourceKey<NormalNoise.NoiseParameters>> keyOpt = nh.noiseData().unwrapKey();
                        if (keyOpt.isPresent()) {
                            return new DensityFunction.NoiseHolder(nh.noiseData(), rs.getOrCreateNoise(keyOpt.get()));
                        }
                        return nh; // no registry key: left unchanged
                    }
                    return nh;
                }
            };
            DensityFunction[] wired = new DensityFunction[fns.size()];
            // `wired[i]` stays at the same index as `fns.get(i)`, which keeps the `OP_2D` slot
            // numbers in the tree valid.
            for (int i = 0; i < wired.length; i++) {
                wired[i] = fns.get(i).mapAll(noiseWirer);
            }

            DensityFunction wiredUpper = upper.mapAll(noiseWirer);
            FastPrelimSurface262 fp = new FastPrelimSurface262(root, wired, wiredUpper, lower, cellH);
            EvteTecOptimization.LOGGER.info(
                "[Structure OMG prelim_surface262] ACTIVE for this RandomState ({} 2D inputs, cellH={}, lower={})",
                wired.length, cellH, lower);
            return fp;
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn(
                "[Structure OMG prelim_surface262] compile failed (left off for this RandomState): {}", t.toString());
            return null;
        }
    }

    /**
     * Y-independence check: every node in the tree must be one of the listed types, a non-interpolated
     * marker, or a {@code Noise}/{@code ShiftedNoise} with yScale 0. Anything else counts as Y-dependent.
     */
    private static boolean is2D(DensityFunction root) {
        // One-element array so the lambda can record the result; it starts true and only ever
        // turns false.
        boolean[] pure2d = {true};
        root.mapAll(df -> {
            // `mapAll` still visits the remaining nodes; this line just stops them from changing
            // the result.
            if (!pure2d[0]) return df; // one Y-dependent node decides; skip the rest of the walk
            String sn = df.getClass().getSimpleName();
            if (df instanceof DensityFunctions.HolderHolder
                || df instanceof DensityFunctions.TwoArgumentSimpleFunction
                || df instanceof DensityFunctions.Spline
                || "Mapped".equals(sn)             // abs/square/cube/half/quarter_negative/squeeze/invert
                || "Clamp".equals(sn)
                || "MulOrAdd".equals(sn)
                || "ShiftA".equals(sn)
                || "ShiftB".equals(sn)
                || "BlendAlpha".equals(sn)
                || "BlendOffset".equals(sn)
                || "Constant".equals(sn)
                || "RangeChoice".equals(sn)
                || "IntervalSelect".equals(sn)) {
                // fall through; children visited separately by mapAll
            } else if (df instanceof DensityFunctions.MarkerOrMarked m) {
                // interpolated markers are excluded; other markers pass through to their wrapped child
                if ("Interpolated".equals(m.type().name())) {
                    pure2d[0] = false;
                }
            } else if ("Noise".equals(sn) || "ShiftedNoise".equals(sn)) {
                // a noise leaf is Y-independent only at yScale 0
                try {
                    // A failed reflective read of `yScale` also counts as Y-dependent.
                    if ((Double) call(df, "yScale") != 0.0D) {
                        pure2d[0] = false;
                    }
                } catch (Throwable t) {
                    pure2d[0] = false;
                }
            } else {
                pure2d[0] = false;
            }
            return df;
        });
        return pure2d[0];
    }

    private static Object call(Object target, String name) throws Exception {
        // `getDeclaredMethod` looks only at the runtime class itself, so an accessor declared only
        // in a superclass throws `NoSuchMethodException`.
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Builds the `Node` tree for `f`, returning `null` for anything unsupported. Callers treat any
     * `null` child as a whole-tree failure. Reflection errors propagate to `compile`'s catch.
     */
    private static Node buildExact(DensityFunction f, List<DensityFunction> fns,
                                   IdentityHashMap<DensityFunction, Integer> fnMap, int depth) throws Exception {
        // Caps the recursion at depth 48 and gives up beyond it.
        if (f == null || depth > 48) {
            return null;
        }
        if (f instanceof DensityFunctions.HolderHolder h) {
            return buildExact(h.function().value(), fns, fnMap, depth + 1);
        }
        String sn = f.getClass().getSimpleName();
        // Constants are handled before the 2D test, so they become inline nodes and take no column
        // slot.
        if ("Constant".equals(sn)) {
            double v = (Double) call(f, "value");
            return new Node(OP_CONST, v, v, 0, 0, null, null, null, null, null);
        }
        // blend_alpha = 1 / blend_offset = 0: fold to the same constants the visitor installs
        if ("BlendAlpha".equals(sn)) {
            return new Node(OP_CONST, 1.0D, 1.0D, 0, 0, null, null, null, null, null);
        }
        if ("BlendOffset".equals(sn)) {
            return new Node(OP_CONST, 0.0D, 0.0D, 0, 0, null, null, null, null, null);
        }
        // Nodes built from marker types other than Interpolated are unwrapped, so the marker
        // itself adds no node.
        if (f instanceof DensityFunctions.MarkerOrMarked m) {
            // interpolated markers are not supported; other markers pass straight through to their wrapped child
            if ("Interpolated".equals(m.type().name())) {
                return null;
            }
            return buildExact(m.wrapped(), fns, fnMap, depth + 1);
        }
        // blend_density is treated as a passthrough of its input
        if ("BlendDensity".equals(sn)) {
            return buildExact((DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
        }
        // Checked before `is2D`, since the gradient is the one Y-dependent leaf the tree evaluates
        // itself.
        if ("YClampedGradient".equals(sn)) {
            int fromY = (Integer) call(f, "fromY");
            int toY = (Integer) call(f, "toY");
            double fromV = (Double) call(f, "fromValue");
            double toV = (Double) call(f, "toValue");
            return new Node(OP_YGRAD, fromV, toV, fromY, toY, null, null, null, null, null);
        }
        // Must come before the operator cases, so a whole Y-independent subtree collapses into one
        // `OP_2D` slot instead of being re-evaluated per Y.
        if (is2D(f)) {
            // Lookup is by identity, so equal but distinct instances get separate slots.
            Integer idx = fnMap.get(f);
            if (idx == null) {
                idx = fns.size();
                fns.add(f);
                fnMap.put(f, idx);
            }
            return new Node(OP_2D, 0, 0, idx, 0, null, null, null, null, null);
        }
        if (f instanceof DensityFunctions.TwoArgumentSimpleFunction t) {
            Node a = buildExact(t.argument1(), fns, fnMap, depth + 1);
            Node b = buildExact(t.argument2(), fns, fnMap, depth + 1);
            if (a == null || b == null) {
                return null;
            }
            int op = switch (t.type()) {
                case ADD -> OP_ADD;
                case MUL -> OP_MUL;
                case MIN -> OP_MIN;
                case MAX -> OP_MAX;
            };
            // The second argument's range is stored for the shortcuts in `eval`'s
            // `OP_MIN`/`OP_MAX`; ADD and MUL ignore it.
            double bMin = t.argument2().minValue();
            double bMax = t.argument2().maxValue();
            return new Node(op, bMin, bMax, 0, 0, a, b, null, null, null);
        }
        if ("MulOrAdd".equals(sn)) {
            Node a = buildExact((DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
            if (a == null) {
                return null;
            }
            double arg = (Double) call(f, "argument");
            // The scalar argument becomes a constant second child, so MulOrAdd reuses the
            // `OP_ADD`/`OP_MUL` evaluation.
            Node c = new Node(OP_CONST, arg, arg, 0, 0, null, null, null, null, null);
            String st = ((Enum<?>) call(f, "specificType")).name();
            int op = switch (st) {
                case "MUL" -> OP_MUL;
                case "ADD" -> OP_ADD;
                default -> -1;
            };
            // Any other specific type is not supported and rejects the tree.
            if (op < 0) {
                return null;
            }
            return new Node(op, arg, arg, 0, 0, a, c, null, null, null);
        }
        if ("Clamp".equals(sn)) {
            Node a = buildExact((DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
            if (a == null) {
                return null;
            }
            // Stores the clamp's own bounds, which `eval` applies through `Mth.clamp`.
            return new Node(OP_CLAMP, f.minValue(), f.maxValue(), 0, 0, a, null, null, null, null);
        }
        if ("Mapped".equals(sn)) { // abs/square/cube/half/quarter_negative/squeeze/invert
            Node a = buildExact((DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
            if (a == null) {
                return null;
            }
            String tname = ((Enum<?>) call(f, "type")).name();
            int op = switch (tname) {
                case "ABS" -> OP_ABS;
                case "SQUARE" -> OP_SQUARE;
                case "CUBE" -> OP_CUBE;
                case "HALF_NEGATIVE" -> OP_HALF_NEG;
                case "QUARTER_NEGATIVE" -> OP_QUARTER_NEG;
                case "SQUEEZE" -> OP_SQUEEZE;
                case "INVERT" -> OP_INVERT;
                default -> -1;
            };
            // Any mapping type not listed above rejects the tree.
            if (op < 0) {
                return null;
            }
            return new Node(op, f.minValue(), f.maxValue(), 0, 0, a, null, null, null, null);
        }
        if ("RangeChoice".equals(sn)) {
            Node in = buildExact((DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
            Node wi = buildExact((DensityFunction) call(f, "whenInRange"), fns, fnMap, depth + 1);
            Node wo = buildExact((DensityFunction) call(f, "whenOutOfRange"), fns, fnMap, depth + 1);
            if (in == null || wi == null || wo == null) {
                return null;
            }
            // Bounds read from the function itself; `eval` applies them as lower inclusive and
            // upper exclusive.
            double lo = (Double) call(f, "minInclusive");
            double hi = (Double) call(f, "maxExclusive");
            return new Node(OP_RANGE, lo, hi, 0, 0, in, wi, wo, null, null);
        }
        if ("IntervalSelect".equals(sn)) {
            Node in = buildExact((DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
            DoubleList tl = (DoubleList) call(f, "thresholds");
            List<DensityFunction> fl = (List<DensityFunction>) call(f, "functions");
            // Requiring exactly one more function than thresholds keeps `eval`'s branch index,
            // which can equal the threshold count, in bounds.
            if (in == null || tl == null || fl == null || fl.size() != tl.size() + 1) {
                return null;
            }
            double[] thr = tl.toDoubleArray();
            Node[] br = new Node[fl.size()];
            for (int i = 0; i < fl.size(); i++) {
                br[i] = buildExact(fl.get(i), fns, fnMap, depth + 1);
                // A single unsupported branch rejects the whole select.
                if (br[i] == null) {
                    return null;
                }
            }
            return new Node(OP_INTERVAL, 0, 0, 0, 0, in, null, null, thr, br);
        }
        // Every other density type is unsupported here, so the caller falls back to the native
        // function.
        return null;
    }
}
