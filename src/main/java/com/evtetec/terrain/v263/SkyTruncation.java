package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.mixin.v263.AquiferSkipAccess;
import com.evtetec.terrain.mixin.v263.BeardifierBoxAccess;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Direction;
import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.TilingMode;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.SimpleDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BlendDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Leaves out the sky of a chunk fill: when the final density is recognized as the
 * vanilla overworld shape (or 2D range choices over such shapes), an upper bound of
 * the density is computed per cell column, and every y above the level where that
 * bound is provably negative is filled with a placeholder instead of being sampled.
 * Truncated fills are compared with the game's own fill from time to time (always
 * in verify mode); any difference switches the feature off for the run.
 */
public final class SkyTruncation {
    /** Safety margin below zero that the upper bound must reach for a cell to be left out. */
    private static final double MARGIN = 0.02;
    /** Rounding slack added to the sloped_cheese bounds. */
    private static final double TOLERANCE = 0.001;
    /** Density written into the left-out sky. */
    private static final float PLACEHOLDER = -1.0f;
    private static final long CHECK_FIRST = 24;
    private static final long CHECK_EVERY = 1024;
    /** Minimum number of blocks a fill must leave out to be cut at all. */
    private static final int MIN_SKIPPED_BLOCKS = 32;

    /** Test only: plants the cut lower than the proven level. */
    private static final boolean PLANT = "sky".equals(System.getProperty(
        "structure_omg_optimization.terrain.plant"));
    /** Lets the safe level rise to the fluid level when the fluid picker is uniform over the chunk. */
    private static final boolean RELAX = Boolean.getBoolean("structure_omg_optimization.terrain.sky_relax");
    /** Test only: replays the aquifer with a positive density instead of the placeholder. */
    private static final boolean PLANT_AQUIFER = "sky_aquifer".equals(System.getProperty(
        "structure_omg_optimization.terrain.plant"));
    /** Test only: moves the band boundary of height queries up by one band. */
    private static final boolean PLANT_BANDS = "bands".equals(System.getProperty(
        "structure_omg_optimization.terrain.plant"));

    private static final int PROBE_POINTS = 4;
    private static final AtomicLong PROBE_MISMATCHES = new AtomicLong();
    /** Positive density fed to the aquifer replay in the aquifer plant. */
    private static final float POISON = 1.0f;
    /** Height of one band of a height query. */
    private static final int BAND_BLOCKS = 32;

    /** Marks the current thread as running a single-column height query. */
    private static final ThreadLocal<Boolean> HEIGHT_QUERY = new ThreadLocal<>();
    private static final AtomicLong BAND_QUERIES = new AtomicLong();
    private static final AtomicLong BAND_PER_MILLE = new AtomicLong();

    private static final ThreadLocal<ChunkInfo> CURRENT = new ThreadLocal<>();
    private static final AtomicLong FILLS = new AtomicLong();
    private static final AtomicLong CUTS = new AtomicLong();
    private static final AtomicLong CUTS_COLUMN = new AtomicLong();
    private static final AtomicLong NANOS_CUT_COLUMN = new AtomicLong();
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong SKIPPED_PER_MILLE = new AtomicLong();
    private static final AtomicLong NANOS_CUT = new AtomicLong();
    private static final AtomicLong NANOS_PLAIN = new AtomicLong();
    private static final AtomicLong NO_INFO = new AtomicLong();
    private static final AtomicLong NOT_PROVABLE = new AtomicLong();
    private static final AtomicLong BLOCKED_BY_CONTEXT = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();

    private static volatile boolean off;

    private SkyTruncation() {
    }

    /** What the aquifer of the chunk fill about to come tells about its volume. */
    public record ChunkInfo(Object randomState, DensityVolume volume, int skipAboveY, int safeFromY, Aquifer aquifer) {
    }

    /** Records the volume and aquifer of the chunk fill about to run on this thread. */
    public static void noteChunk(RandomState randomState, DensityVolume volume, Aquifer aquifer) {
        int skip = Integer.MAX_VALUE;
        int safe = Integer.MAX_VALUE;
        try {
            if (aquifer instanceof AquiferSkipAccess skipAccess) {
                skip = skipAccess.evteTec$skipSamplingAboveY();
                // The aquifer ignores density above its skip level, so the sky may be left out
                // from the next y up.
                safe = skip + 1;
                if (RELAX) {
                    int relaxed = relaxedLevel(skipAccess.evteTec$globalFluidPicker(), volume, skip);
                    safe = Math.max(safe, relaxed);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            disable("chunk info", e);
            // After a failure, MAX_VALUE in both levels makes cutLevel return no cut for this
            // fill.
            skip = Integer.MAX_VALUE;
            safe = Integer.MAX_VALUE;
        }
        // Each fill is announced once per thread, and sampleVolume cuts only when the random state
        // and volume match this record exactly.
        CURRENT.set(new ChunkInfo(randomState, volume, skip, safe, aquifer));
    }

    /** The safe level from the fluid picker, if it answers the same fluid level at
     *  sample points across the chunk at the volume's bottom and top; otherwise
     *  just above the skip level. */
    private static int relaxedLevel(Aquifer.FluidPicker picker, DensityVolume volume, int skipAboveY) {
        int levels = Integer.MIN_VALUE;
        for (int y : new int[] {
            volume.minBlockY(),
            volume.maxBlockY()
        }) {
            int level = picker.computeFluid(volume.minBlockX(), y, volume.minBlockZ()).fluidLevel();
            // Offsets 0, 5, 10 and 15 give a 4 x 4 grid of sample points that reaches both edges
            // of a 16-block chunk.
            for (int dx = 0; dx <= 15; dx += 5) {
                for (int dz = 0; dz <= 15; dz += 5) {
                    if (picker.computeFluid(volume.minBlockX() + dx, y, volume.minBlockZ() + dz).fluidLevel() != level) {
                        // Any column whose fluid level differs from the corner's falls back to
                        // just above the skip level, so relaxing never applies to a chunk with
                        // mixed fluid levels.
                        return skipAboveY + 1;
                    }
                }
            }
            levels = Math.max(levels, level);
        }
        // Safe level is the higher of just above the skip level and five above the highest sampled
        // fluid level, but the fluid level counts only from MIN_SKIPPED_BLOCKS - 1 below the skip
        // level. Example: skip 100, fluid level 63 gives max(101, max(63, 69) + 5) = 101. Long
        // arithmetic keeps skipAboveY + 1 from overflowing when the skip level is
        // Integer.MAX_VALUE.
        return (int) Math.max(skipAboveY + 1L, Math.max(levels, (long) skipAboveY - MIN_SKIPPED_BLOCKS + 1) + 5);
    }

    public static void forgetChunk() {
        CURRENT.remove();
    }

    public static void beginHeightQuery() {
        HEIGHT_QUERY.set(Boolean.TRUE);
    }

    public static void endHeightQuery() {
        HEIGHT_QUERY.remove();
    }

    /** The parts of a sloped_cheese expression the upper bound needs. */
    private record SlopedCheese(DensitySampler offset, DensitySampler jaggedness, DensitySampler factor,
        GradientFunction depth, double slopedMul, double noiseMin, double noiseMax) {
    }

    /** The tree of 2D range choices and recognized leaves the truncation was proven for. */
    private sealed interface SkyNode permits Plan, RangeNode {
        Object randomState();

        /** A leaf whose cell sizes and bounds stand for the whole tree in logs and probes. */
        Plan firstLeaf();

        AtomicLong chunkCuts();

        AtomicLong columnCuts();
    }

    /** A range choice whose selector does not depend on y; null branches are not provable. */
    private static final class RangeNode implements SkyNode {
        final Object randomState;
        final DensitySampler selector;
        final float minInclusive;
        final float maxExclusive;
        final SkyNode whenInRange;
        final SkyNode whenOutOfRange;
        final Plan primaryLeaf;
        final AtomicLong chunkCuts = new AtomicLong();
        final AtomicLong columnCuts = new AtomicLong();

        RangeNode(Object randomState, DensitySampler selector, float minInclusive, float maxExclusive,
            SkyNode whenInRange, SkyNode whenOutOfRange, Plan primaryLeaf) {
            this.randomState = randomState;
            this.selector = selector;
            this.minInclusive = minInclusive;
            this.maxExclusive = maxExclusive;
            this.whenInRange = whenInRange;
            this.whenOutOfRange = whenOutOfRange;
            this.primaryLeaf = primaryLeaf;
        }

        public Object randomState() {
            return randomState;
        }

        public Plan firstLeaf() {
            return primaryLeaf;
        }

        public AtomicLong chunkCuts() {
            return chunkCuts;
        }

        public AtomicLong columnCuts() {
            return columnCuts;
        }
    }

    /** A recognized vanilla overworld shape:
     *  ADD(MIN(SQUEEZE(INTERPOLATED(MUL(BLEND(LERP(alpha1, first1, LERP(alpha2, first2,
     *  range_choice(sloped_cheese, min, max, ..)))), const))), ..), beardifier). */
    private static final class Plan implements SkyNode {
        final Object randomState;
        final SlopedCheese condSloped;
        final SlopedCheese valueSloped;
        final int cellXz;
        final int cellY;
        final GradientFunction alpha1;
        final GradientFunction alpha2;
        final double first1;
        final double first2;
        final double outerMul;
        final double rangeMin;
        final double rangeMax;
        final AtomicLong chunkCuts = new AtomicLong();
        final AtomicLong columnCuts = new AtomicLong();

        Plan(Object randomState, SlopedCheese condSloped, SlopedCheese valueSloped, int cellXz, int cellY,
            GradientFunction alpha1, GradientFunction alpha2, double first1, double first2, double outerMul,
            double rangeMin, double rangeMax) {
            this.randomState = randomState;
            this.condSloped = condSloped;
            this.valueSloped = valueSloped;
            this.cellXz = cellXz;
            this.cellY = cellY;
            this.alpha1 = alpha1;
            this.alpha2 = alpha2;
            this.first1 = first1;
            this.first2 = first2;
            this.outerMul = outerMul;
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
        }

        public Object randomState() {
            return randomState;
        }

        public Plan firstLeaf() {
            return this;
        }

        public AtomicLong chunkCuts() {
            return chunkCuts;
        }

        public AtomicLong columnCuts() {
            return columnCuts;
        }
    }

    private static DensityFunction unwrap(DensityFunction f) {
        while (f instanceof DensityFunctions.HolderHolder holder) {
            f = holder.function().value();
        }

        return f;
    }

    /** Identity first, structural equality after. */
    private static boolean sameNode(DensityFunction a, DensityFunction b) {
        a = unwrap(a);
        b = unwrap(b);

        // equals finds structurally equal nodes that are separate instances.
        return a == b || a.equals(b);
    }

    /** A sloped_cheese expression that bounds f from above: f itself, or one side of a MIN.
     *  A node equal to preferNode answers preferParsed. */
    private static SlopedCheese findSlopedUpperBound(RandomState randomState, DensityFunction f,
        DensityFunction preferNode, SlopedCheese preferParsed) {
        f = unwrap(f);
        // Lets when_in_range reuse the condition's parse, so upper can tell by identity that both
        // are the same expression.
        if (preferNode != null && sameNode(f, preferNode)) {
            return preferParsed;
        }
        SlopedCheese direct = parseSlopedCheese(randomState, f);
        if (direct != null) {
            return direct;
        }

        // A MIN is no higher than either side, so a bound on one side bounds the whole MIN.
        if (f instanceof BinaryFunction b && b.type() == BinaryFunction.Type.MIN) {
            SlopedCheese l = findSlopedUpperBound(randomState, b.left(), preferNode, preferParsed);
            if (l != null) {
                return l;
            }

            return findSlopedUpperBound(randomState, b.right(), preferNode, preferParsed);
        }

        return null;
    }

    /** ADD(MUL(QUARTER_NEGATIVE(MUL(ADD(ADD(y gradient, offset), jaggedness), factor)), const > 0), noise)
     *  with offset, jaggedness and factor independent of y, or null. */
    private static SlopedCheese parseSlopedCheese(RandomState randomState, DensityFunction f) {
        f = unwrap(f);
        // A cache returns the same values as its input, so the input is parsed instead.
        if (f instanceof CacheFunction cache) {
            f = unwrap(cache.input());
        }

        if (f instanceof BinaryFunction sum && sum.type() == BinaryFunction.Type.ADD) {
            DensityFunction scaledNode = unwrap(sum.left());
            DensityFunction noiseNode = unwrap(sum.right());
            if (scaledNode instanceof BinaryFunction scaled && scaled.type() == BinaryFunction.Type.MUL
                && unwrap(scaled.right()) instanceof ConstantFunction slopedMul && slopedMul.value() > 0) {
                if (unwrap(scaled.left()) instanceof UnaryFunction quarter
                    && quarter.type() == UnaryFunction.Type.QUARTER_NEGATIVE) {
                    if (unwrap(quarter.input()) instanceof BinaryFunction product
                        && product.type() == BinaryFunction.Type.MUL) {
                        DensityFunction sum2Node = unwrap(product.left());
                        DensityFunction factorFn = product.right();
                        if (sum2Node instanceof BinaryFunction sum2 && sum2.type() == BinaryFunction.Type.ADD) {
                            DensityFunction depthSumNode = unwrap(sum2.left());
                            DensityFunction jaggednessFn = sum2.right();
                            if (depthSumNode instanceof BinaryFunction depthSum
                                && depthSum.type() == BinaryFunction.Type.ADD
                                && unwrap(depthSum.left()) instanceof GradientFunction depth) {
                                // A clamped gradient stays between its end values.
                                if (depth.axis() == Direction.Axis.Y
                                    && depth.tiling() == TilingMode.CLAMP_TO_EDGE
                                    && depth.fromCoordinate() != depth.toCoordinate()) {
                                    DensityFunction offsetFn = depthSum.right();
                                    if (uniformInY(offsetFn) && uniformInY(jaggednessFn)
                                        && uniformInY(factorFn) && factorFn.range().min() > 0) {
                                        Interval noise = noiseNode.range();
                                        // An infinite noise bound would make every upper bound
                                        // useless.
                                        if (Float.isFinite(noise.min()) && Float.isFinite(noise.max())) {
                                            return new SlopedCheese(randomState.getSampler(offsetFn),
                                                randomState.getSampler(jaggednessFn),
                                                randomState.getSampler(factorFn), depth, slopedMul.value(),
                                                noise.min(), noise.max());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /** Bit 2 of the domain axes is the y axis. */
    private static boolean uniformInY(DensityFunction f) {
        // Only y independence is tested; a 2D node may still vary in x and z.
        return (f.domainAxes() & 2) == 0;
    }

    private static boolean nonNegative(GradientFunction g) {
        Interval r = g.range();
        // Lerp alphas must not be negative and must have a finite top, so that the lerp bound
        // stays valid.
        return r.min() >= 0 && Float.isFinite(r.max());
    }

    /** A range choice over y-independent input becomes a RangeNode over its branches;
     *  anything else must be a recognized leaf. */
    private static SkyNode buildNode(RandomState randomState, DensityFunction f, int depthLeft, String[] why) {
        if (depthLeft <= 0) {
            why[0] = "range_choice nesting too deep";
            return null;
        }

        f = unwrap(f);
        // Only a selector that does not depend on y can be decided per column from one layer.
        if (f instanceof RangeChoiceFunction rc && uniformInY(rc.input())) {
            String[] wIn = new String[1];
            String[] wOut = new String[1];
            SkyNode inNode = buildNode(randomState, rc.whenInRange(), depthLeft - 1, wIn);
            SkyNode outNode = buildNode(randomState, rc.whenOutOfRange(), depthLeft - 1, wOut);
            // One provable branch is enough, because a branch that is absent from a volume needs
            // no proof.
            if (inNode == null && outNode == null) {
                why[0] = "neither branch of 2D range_choice is provable (" + wIn[0] + "; " + wOut[0] + ")";
                return null;
            }

            // The first leaf only supplies cell sizes and log values, so either branch will do.
            Plan primary = inNode != null ? inNode.firstLeaf() : outNode.firstLeaf();
            return new RangeNode(randomState, randomState.getSampler(rc.input()), rc.minInclusive(), rc.maxExclusive(),
                inNode, outNode, primary);
        }

        return buildLeaf(randomState, f, why);
    }

    /** Recognizes the vanilla overworld final density; on failure why[0] says where it differs. */
    private static Plan buildLeaf(RandomState randomState, DensityFunction finalDensity, String[] why) {
        try {
            if (unwrap(finalDensity) instanceof BinaryFunction add && add.type() == BinaryFunction.Type.ADD
                && add.right() == SimpleDensityFunction.BEARDIFIER) {
                if (unwrap(add.left()) instanceof BinaryFunction min && min.type() == BinaryFunction.Type.MIN) {
                    if (unwrap(min.left()) instanceof UnaryFunction squeeze
                        && squeeze.type() == UnaryFunction.Type.SQUEEZE) {
                        if (unwrap(squeeze.input()) instanceof InterpolatedFunction interpolated
                            && interpolated.cellSizeXz() == 4 && interpolated.cellSizeY() == 8) {
                            if (unwrap(interpolated.input()) instanceof BinaryFunction outer
                                && outer.type() == BinaryFunction.Type.MUL
                                && unwrap(outer.right()) instanceof ConstantFunction outerConstant
                                && outerConstant.value() > 0) {
                                if (unwrap(outer.left()) instanceof BlendDensityFunction blend) {
                                    if (unwrap(blend.input()) instanceof LerpFunction lerp1
                                        && unwrap(lerp1.alpha()) instanceof GradientFunction alpha1
                                        && unwrap(lerp1.first()) instanceof ConstantFunction first1) {
                                        if (unwrap(
                                            lerp1.second()) instanceof LerpFunction lerp2
                                            && unwrap(lerp2.alpha()) instanceof GradientFunction alpha2
                                            && unwrap(lerp2.first()) instanceof ConstantFunction first2) {
                                            for (GradientFunction g : new GradientFunction[] {
                                                alpha1,
                                                alpha2
                                            }) {
                                                if (g.axis() != Direction.Axis.Y
                                                    || g.tiling() != TilingMode.CLAMP_TO_EDGE
                                                    || g.fromCoordinate() == g.toCoordinate() || !nonNegative(g)) {
                                                    why[0] = "a LERP alpha is not a clamped non-negative y gradient";
                                                    return null;
                                                }
                                            }

                                            if (unwrap(lerp2.second()) instanceof RangeChoiceFunction choice) {
                                                DensityFunction condNode = unwrap(choice.input());
                                                SlopedCheese condSloped = parseSlopedCheese(randomState, condNode);
                                                if (condSloped == null) {
                                                    why[0] = "the range choice input is not a sloped_cheese expression";
                                                    return null;
                                                }
                                                SlopedCheese valueSloped = findSlopedUpperBound(randomState,
                                                    choice.whenInRange(), condNode, condSloped);
                                                if (valueSloped == null) {
                                                    why[0] = "the range choice when_in_range is not bounded by a sloped_cheese expression";
                                                    return null;
                                                }

                                                return new Plan(randomState, condSloped, valueSloped,
                                                    interpolated.cellSizeXz(), interpolated.cellSizeY(), alpha1, alpha2,
                                                    first1.value(), first2.value(), outerConstant.value(),
                                                    choice.minInclusive(), choice.maxExclusive());
                                            }
                                            why[0] = "no range choice under the LERPs";
                                            return null;
                                        }
                                        why[0] = "no second LERP(gradient, constant, ..)";
                                        return null;
                                    }
                                    why[0] = "no LERP(gradient, constant, ..) under the blend density";
                                    return null;
                                }
                                why[0] = "no blend density under the outer MUL";
                                return null;
                            }
                            why[0] = "the interpolated function is not MUL(.., positive constant)";
                            return null;
                        }
                        why[0] = "the SQUEEZE does not hold a 4 x 8 interpolated function";
                        return null;
                    }
                    why[0] = "the MIN has no SQUEEZE on its left";
                    return null;
                }
                why[0] = "the left side of the final density is not a MIN (noodle)";
                return null;
            }
            why[0] = "the final density is not ADD(.., beardifier)";
            return null;
        } catch (RuntimeException | LinkageError e) {
            why[0] = "error while reading the graph: " + e;
            return null;
        }
    }

    /** Value of a clamped gradient at y. */
    private static float gradient(GradientFunction g, int y) {
        int min = Math.min(g.fromCoordinate(), g.toCoordinate());
        int max = Math.max(g.fromCoordinate(), g.toCoordinate());
        // A float slope between the two end coordinates. Example: from y -64 at 1.5 to y 320 at
        // -1.5 gives -3 / 384 per block.
        float factor = (g.toValue() - g.fromValue()) / (g.toCoordinate() - g.fromCoordinate());
        // Clamping y to the coordinate span makes the value flat beyond both ends, as the clamped
        // tiling mode does.
        return g.fromValue() + (Mth.clamp(y, min, max) - g.fromCoordinate()) * factor;
    }

    private static double lerpUpper(float alpha, double first, double second) {
        if (alpha == 0.0f) {
            return first;
        }
        if (alpha == 1.0f) {
            return second;
        }
        return first + alpha * (second - first);
    }

    /** The sloped_cheese expression without its noise term. */
    private static double shapedSloped(SlopedCheese s, int y, double offset, double jaggedness, double factor) {
        double v = (gradient(s.depth, y) + offset + jaggedness) * factor;
        // Mirrors QUARTER_NEGATIVE, which keeps positives and quarters negatives, and then applies
        // the positive multiplier. Example: v = -0.8 with slopedMul 4 gives -0.8.
        return s.slopedMul * (v > 0.0 ? v : 0.25 * v);
    }

    /** Upper bound of the density at y for one column, or positive infinity when the
     *  range choice condition cannot be decided from the bounds. */
    private static double upper(Plan p, int y, double o1, double j1, double f1, double o2, double j2, double f2) {
        double shaped1 = shapedSloped(p.condSloped, y, o1, j1, f1);
        double condUpper = shaped1 + p.condSloped.noiseMax + TOLERANCE;
        double condLower = shaped1 + p.condSloped.noiseMin - TOLERANCE;
        // The branch is known only when the whole condition interval, widened by TOLERANCE, falls
        // inside [rangeMin, rangeMax). Otherwise the bound is infinite and the column cannot be
        // proven.
        if (condLower >= p.rangeMin && condUpper < p.rangeMax) {
            // When the value is the condition expression itself, its upper bound is reused.
            double valUpper = p.valueSloped == p.condSloped ? condUpper
                : shapedSloped(p.valueSloped, y, o2, j2, f2) + p.valueSloped.noiseMax + TOLERANCE;
            // With alpha in [0, 1] the lerp is monotone in its second argument, so putting in the
            // upper bound gives an upper bound. Exact 0 and 1 return the end values so that an
            // infinite second argument does not produce NaN.
            double inner = lerpUpper(gradient(p.alpha2, y), p.first2, valUpper);
            double outer = lerpUpper(gradient(p.alpha1, y), p.first1, inner);
            // Multiplying by the positive outer constant keeps the bound's sign. SQUEEZE keeps the
            // sign, and MIN with the noodle does not raise the value, so a negative value here
            // stays negative.
            return p.outerMul * outer;
        }
        return Double.POSITIVE_INFINITY;
    }

    private static int alignUp(int value, int step) {
        // Rounds up to a multiple of step and is correct for negative values too. Example:
        // alignUp(-13, 8) gives -8.
        return Math.floorDiv(value + step - 1, step) * step;
    }

    /** The lowest y from which the sky of this fill may be left out, or maxBlockY + 1 for no cut. */
    private static int cutLevel(SkyNode root, SamplerContext context, DensityVolume volume, ChunkInfo info) {
        int noCut = volume.maxBlockY() + 1;
        if (info.safeFromY() == Integer.MAX_VALUE) {
            return noCut;
        }

        // A blender mixes in old chunk data that the bound does not cover.
        if (context.getField(Blender.CONTEXT_KEY) != null) {
            BLOCKED_BY_CONTEXT.incrementAndGet();
            return noCut;
        }

        Plan primary = root.firstLeaf();
        int cellY = primary.cellY;
        // Only volumes that start on a cell boundary.
        if (Math.floorMod(volume.minBlockY(), cellY) != 0) {
            return noCut;
        }

        // An unknown beardifier blocks the cut; a known one keeps the cut above its box.
        int beardTop = Integer.MIN_VALUE;
        Beardifier beardifier = (Beardifier) context.getField(Beardifier.CONTEXT_KEY);
        if (beardifier != null) {
            if (!(beardifier instanceof BeardifierBoxAccess access)) {
                return noCut;
            }

            BoundingBox box = access.evteTec$affectedBox();
            if (box != null) {
                beardTop = box.maxY();
            }
        }

        int bottomLayer = volume.minBlockY();
        // Rounds maxBlockY up to a multiple of cellY, the highest cell corner the interpolation
        // reads. Example: maxBlockY 319 with cellY 8 gives 320.
        int topLayer = Math.floorDiv(volume.maxBlockY(), cellY) * cellY
            + (Math.floorMod(volume.maxBlockY(), cellY) == 0 ? 0 : cellY);

        // The start is the safe level, or one above the structure box if that is higher, rounded
        // up to a cell corner. This holds because interpolation between proven corners stays below
        // zero.
        int baseCut = Math.max(alignUp(info.safeFromY(), cellY),
            beardTop == Integer.MIN_VALUE ? Integer.MIN_VALUE : alignUp(beardTop + 1, cellY));
        // At least one cell layer is always kept, so the sampled lower part is never empty.
        baseCut = Math.max(baseCut, bottomLayer + cellY);
        // Cuts that would leave out fewer than MIN_SKIPPED_BLOCKS blocks do not pay for the bound
        // work.
        if (baseCut <= topLayer && noCut - baseCut >= MIN_SKIPPED_BLOCKS) {
            // Own caches, independent of the caller's context.
            SamplerContext own = SamplerContext.builder().enableCaches().build();
            int cut = evalNodeCut(root, own, volume, baseCut, bottomLayer, topLayer, noCut);
            if (cut >= noCut) {
                return noCut;
            }

            if (PLANT) {
                // Moves the cut 96 blocks lower to test that check notices it. It never goes below
                // one cell above the bottom.
                cut = Math.max(bottomLayer + cellY, alignUp(cut - 96, cellY));
            }

            // Checked again because evalNodeCut or the plant may have raised or moved the cut.
            return noCut - cut >= MIN_SKIPPED_BLOCKS ? cut : noCut;
        }

        return noCut;
    }

    /** Raises cut until every column of every branch present in the volume is provably
     *  negative from there up; noCut when that is not possible. */
    private static int evalNodeCut(SkyNode node, SamplerContext own, DensityVolume volume, int cut, int bottomLayer,
        int topLayer, int noCut) {
        // A null branch that the selector reaches cannot be proven, so there is no cut.
        if (node == null) {
            return noCut;
        }

        if (node instanceof RangeNode rn) {
            // The selector does not depend on y, so one layer of the volume decides which branches
            // occur.
            DensityVolume slice = new DensityVolume(volume.sizeX(), 1, volume.sizeZ(), volume.minBlockX(),
                volume.minBlockY(), volume.minBlockZ());
            float[] sel = sample2d(own, rn.selector, slice);
            boolean anyIn = false, anyOut = false;
            float lo = rn.minInclusive, hi = rn.maxExclusive;
            for (int i = 0; i < sel.length; i++) {
                float v = sel[i];
                if (v >= lo && v < hi) {
                    anyIn = true;
                } else {
                    anyOut = true;
                }

                // Once both branches are seen, further columns cannot change which subtrees must
                // be proven.
                if (anyIn && anyOut) {
                    break;
                }
            }

            int res = cut;
            // Each present branch has to prove the cut, and the cut from the first branch is the
            // starting point for the second. Any failure means no cut for the whole volume.
            if (anyIn) {
                res = evalNodeCut(rn.whenInRange, own, volume, res, bottomLayer, topLayer, noCut);
                if (res >= noCut) {
                    return noCut;
                }
            }

            if (anyOut) {
                res = evalNodeCut(rn.whenOutOfRange, own, volume, res, bottomLayer, topLayer, noCut);
                if (res >= noCut) {
                    return noCut;
                }
            }

            return res;
        }

        Plan p = (Plan) node;
        int cellXz = p.cellXz, cellY = p.cellY;
        // One column per cell corner in x and z.
        int minCellX = Math.floorDiv(volume.minBlockX(), cellXz);
        int minCellZ = Math.floorDiv(volume.minBlockZ(), cellXz);
        // One column per cell corner, plus one more when the volume's top edge is not on a corner.
        // Example: x 0..15 with cellXz 4 gives 3 - 0 + 1 + 1 = 5 columns, at x = 0, 4, 8, 12, 16.
        int columnsX = Math.floorDiv(volume.maxBlockX(), cellXz) - minCellX + 1
            + (Math.floorMod(volume.maxBlockX(), cellXz) == 0 ? 0 : 1);
        int columnsZ = Math.floorDiv(volume.maxBlockZ(), cellXz) - minCellZ + 1
            + (Math.floorMod(volume.maxBlockZ(), cellXz) == 0 ? 0 : 1);
        // Step cellXz in x and z and one layer in y. The 2D inputs do not depend on y, so one
        // layer stands for the whole column.
        DensityVolume columnVolume = new DensityVolume(columnsX, 1, columnsZ, minCellX * cellXz, volume.minBlockY(),
            minCellZ * cellXz, cellXz, 1, cellXz);
        float[] o1 = sample2d(own, p.condSloped.offset, columnVolume);
        float[] j1 = sample2d(own, p.condSloped.jaggedness, columnVolume);
        float[] f1 = sample2d(own, p.condSloped.factor, columnVolume);
        boolean same = p.valueSloped == p.condSloped;
        float[] o2 = same ? o1 : sample2d(own, p.valueSloped.offset, columnVolume);
        float[] j2 = same ? j1 : sample2d(own, p.valueSloped.jaggedness, columnVolume);
        float[] f2 = same ? f1 : sample2d(own, p.valueSloped.factor, columnVolume);

        for (int i = 0; i < columnsX * columnsZ; i++) {
            double vo1 = o1[i], vj1 = j1[i], vf1 = f1[i];
            double vo2 = o2[i], vj2 = j2[i], vf2 = f2[i];
            // The negated comparisons also reject NaN. A factor that is zero or negative would
            // flip the sign rule in shapedSloped, and huge values would make the bound unreliable.
            if (!(Math.abs(vo1) < 1e4) || !(Math.abs(vj1) < 1e4) || !(vf1 > 0) || !(vf1 < 1e4)
                || !(Math.abs(vo2) < 1e4) || !(Math.abs(vj2) < 1e4) || !(vf2 > 0) || !(vf2 < 1e4)) {
                return noCut;
            }

            // Top-down first failure: the column's cut sits just above it.
            int firstUnprovable = Integer.MIN_VALUE;
            // Walking down from the top, the first layer that is not provably below -MARGIN stops
            // the scan. All layers above it are proven for this column.
            for (int y = topLayer; y >= bottomLayer; y -= cellY) {
                // The negated test also fails on NaN, so an undefined bound counts as unprovable.
                if (!(upper(p, y, vo1, vj1, vf1, vo2, vj2, vf2) <= -MARGIN)) {
                    firstUnprovable = y;
                    break;
                }
            }

            // With no failure the whole column is proven, and the cut may go down to the bottom
            // layer. Otherwise it sits one cell above the failing layer, at the lowest proven
            // layer.
            int lowest = firstUnprovable == Integer.MIN_VALUE ? bottomLayer : firstUnprovable + cellY;
            // The cut only rises, so it ends as the highest column cut among all columns and
            // branches. One unprovable column raises the cut for the whole volume.
            if (lowest > cut) {
                cut = lowest;
            }

            if (cut > topLayer) {
                return noCut;
            }
        }

        return cut;
    }

    private static float[] sample2d(SamplerContext context, DensitySampler sampler, DensityVolume volume) {
        DensityBuffer buffer = DensityBuffer.createUnpooled(volume.size());
        sampler.sampleVolume(context, buffer, volume);
        float[] src = ((DensityBufferAccessor) buffer).evteTec$values();
        float[] values = new float[volume.size()];
        System.arraycopy(src, 0, values, 0, values.length);
        return values;
    }

    /** Wraps the final density sampler when its shape is recognized; otherwise returns base. */
    public static DensitySampler wrap(RandomState randomState, DensityFunction finalDensity, DensitySampler base) {
        String[] why = new String[1];
        // Range choices may nest at most 6 deep.
        SkyNode root = buildNode(randomState, finalDensity, 6, why);
        if (root == null) {
            EvteTecOptimization.LOGGER.info(
                "[Structure OMG sky truncation] not used for this random state: {} (the game's own fill runs)",
                why[0]);
            return base;
        }

        Plan p = root.firstLeaf();
        EvteTecOptimization.LOGGER.info(
            "[Structure OMG sky truncation] ACTIVE for this random state: {} (noise {}..{}, range choice [{}, {}), verify={}, plant={})",
            root instanceof RangeNode ? "2D range_choice over overworld-shaped branches" : "vanilla overworld shape",
            p.condSloped.noiseMin, p.condSloped.noiseMax, p.rangeMin, p.rangeMax, OmgOpt.terrainVerify,
            PLANT);
        return new Truncating(base, root);
    }

    private record Truncating(DensitySampler original, SkyNode root) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
            return original.sampleValue(context, blockX, blockY, blockZ);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
            if (OmgOpt.terrainDoFillSky) {
                // Disarmed before each fill, so this fill starts with no pending fill-sky decision
                // from an earlier one.
                DoFillSky.disarm();
            }

            // Only unit-step volumes at least 64 high are cut. Other shapes run the game's fill
            // unchanged.
            if (off || !(volume.stepBlockX() == 1 && volume.stepBlockY() == 1 && volume.stepBlockZ() == 1
                && volume.sizeY() >= 64)) {
                original.sampleVolume(context, out, volume);
                return;
            }

            // Only the fill that noteChunk announced for this random state and volume.
            ChunkInfo info = CURRENT.get();
            // The random state is compared by identity, and a fill of any other volume, such as a
            // nested one, is not cut.
            if (info == null || info.randomState() != root.randomState() || !info.volume().equals(volume)) {
                NO_INFO.incrementAndGet();
                original.sampleVolume(context, out, volume);
                return;
            }

            long start = System.nanoTime();
            boolean wholeChunk = volume.sizeX() == 16 && volume.sizeZ() == 16;
            // FILLS counts only whole 16 x 16 fills. Column fills get 0, which keeps them out of
            // the report milestones.
            long fills = wholeChunk ? FILLS.incrementAndGet() : 0;
            int cut;
            try {
                cut = cutLevel(root, context, volume, info);
            } catch (RuntimeException | LinkageError e) {
                disable("cut level", e);
                original.sampleVolume(context, out, volume);
                return;
            }

            int top = volume.maxBlockY() + 1;
            if (cut >= top) {
                NOT_PROVABLE.incrementAndGet();
                original.sampleVolume(context, out, volume);
                NANOS_PLAIN.addAndGet(System.nanoTime() - start);
                return;
            }

            // Number of layers sampled per column, from the volume's bottom up to the cut.
            int keptY = cut - volume.minBlockY();
            int sizeY = volume.sizeY();
            int columns = volume.sizeX() * volume.sizeZ();
            int lowest = 0;
            try {
                // Bands are used only for single-column volumes inside a height query started by
                // beginHeightQuery.
                if (OmgOpt.terrainHeightBands && columns == 1 && HEIGHT_QUERY.get() == Boolean.TRUE) {
                    lowest = fillBands(context, out, volume, cut);
                } else {
                    DensityVolume lower = new DensityVolume(volume.sizeX(), keptY, volume.sizeZ(),
                        volume.minBlockX(), volume.minBlockY(), volume.minBlockZ());
                    try (ScopedDensityBuffer part = context.acquireBuffer(lower)) {
                        original.sampleVolume(context, part, lower);
                        // Copy the kept part column by column and fill the sky with the placeholder.
                        float[] srcVals = ((DensityBufferAccessor) part).evteTec$values();
                        float[] dstVals = ((DensityBufferAccessor) out).evteTec$values();
                        for (int column = 0; column < columns; column++) {
                            // The lower buffer holds keptY values per column and the output holds
                            // sizeY, so the source and target offsets differ.
                            int from = column * keptY;
                            int to = column * sizeY;
                            System.arraycopy(srcVals, from, dstVals, to, keptY);
                            // Every value from the cut up in each column is the placeholder, which
                            // is below zero as the check requires.
                            Arrays.fill(dstVals, to + keptY, to + sizeY, PLACEHOLDER);
                        }
                    }
                }

                (wholeChunk ? CUTS : CUTS_COLUMN).incrementAndGet();
                long cuts = (wholeChunk ? root.chunkCuts() : root.columnCuts()).incrementAndGet();
                if (wholeChunk) {
                    SKIPPED_PER_MILLE.addAndGet(1000L * (sizeY - keptY) / sizeY);
                    NANOS_CUT.addAndGet(System.nanoTime() - start);
                } else {
                    NANOS_CUT_COLUMN.addAndGet(System.nanoTime() - start);
                }

                boolean verify = OmgOpt.terrainVerify;
                // The first CHECK_FIRST cuts of each tree are checked, then one in every
                // CHECK_EVERY. In verify mode every cut is checked.
                if (verify || cuts <= CHECK_FIRST || (cuts % CHECK_EVERY) == 0) {
                    check(context, out, volume, keptY, lowest, cut, info, verify);
                }

                if (wholeChunk) {
                    DoFillSky.census(out, volume);
                }
                // Skipped once check has switched the truncation off, since the output then
                // already holds the game's fill.
                if (OmgOpt.terrainDoFillSky && wholeChunk && !off) {
                    DoFillSky.consider(info.aquifer(), info.skipAboveY(), out, volume, cut, verify);
                }
            } catch (RuntimeException | LinkageError e) {
                // The output may be half written, so it is filled again with the game's fill.
                disable("truncated fill", e);
                original.sampleVolume(context, out, volume);
                return;
            }

            // Reports at 100, 300 and 900 fills and every 3000 after that. Milestones of 0 cannot
            // occur, because column fills are never counted here.
            if (wholeChunk && (fills == 100 || fills == 300 || fills == 900 || (fills % 3000) == 0)) {
                report(fills);
            }
        }

        /** Reads the cached 2D nodes of the first leaf at a few points of a whole-chunk
         *  volume, so that their answers can be compared before and after a full fill. */
        private float[] probeCachedNodes(SamplerContext context, DensityVolume volume, int cut) {
            if (volume.sizeX() == 16 && volume.sizeZ() == 16) {
                Plan p = root.firstLeaf();
                int cellY = p.cellY;
                float[] values = new float[PROBE_POINTS * 3];
                int k = 0;
                // Reads the three nodes once before the probe loop. Like the probes, these reads
                // go through the caller's context, whose caches check compares before and after
                // the game's fill.
                p.condSloped.offset.sampleValue(context, volume.minBlockX() + 1, cut, volume.minBlockZ() + 1);
                p.condSloped.jaggedness.sampleValue(context, volume.minBlockX() + 1, cut, volume.minBlockZ() + 1);
                p.condSloped.factor.sampleValue(context, volume.minBlockX() + 1, cut, volume.minBlockZ() + 1);
                for (int i = 0; i < PROBE_POINTS; i++) {
                    int x = volume.minBlockX() + 4 * (i & 3);
                    // Probe i sits at x offset 4i and z offset 4((3i + 1) & 3). Example: i = 1
                    // gives x + 4, z + 0.
                    int z = volume.minBlockZ() + 4 * ((i * 3 + 1) & 3);
                    int y = cut + cellY * (i + 1);
                    // Probes that would land above the volume use the cut level instead.
                    if (y > volume.maxBlockY()) {
                        y = cut;
                    }
                    values[k++] = p.condSloped.offset.sampleValue(context, x, y, z);
                    values[k++] = p.condSloped.jaggedness.sampleValue(context, x, y, z);
                    values[k++] = p.condSloped.factor.sampleValue(context, x, y, z);
                }
                return values;
            }
            return null;
        }

        /** Height query of a single column: samples bands downward from the cut until a band
         *  holds solid density, fills everything below with solid and the sky with the
         *  placeholder. Returns the first sampled y, relative to the volume's bottom. */
        private int fillBands(SamplerContext context, DensityBuffer out, DensityVolume volume, int cut) {
            int minY = volume.minBlockY();
            int sizeY = volume.sizeY();
            int low = cut;
            while (low > minY) {
                // Bands are BAND_BLOCKS high and never reach below the volume's bottom. Example:
                // cut 100 with minY -64 samples 68..99 first.
                int y0 = Math.max(minY, low - BAND_BLOCKS);
                DensityVolume band = new DensityVolume(1, low - y0, 1, volume.minBlockX(), y0, volume.minBlockZ());
                boolean solid = false;
                try (ScopedDensityBuffer part = context.acquireBuffer(band)) {
                    original.sampleVolume(context, part, band);
                    for (int i = 0; i < low - y0; i++) {
                        float v = part.get(i);
                        out.set(y0 - minY + i, v);
                        if (v > 0.0f) {
                            solid = true;
                        }
                    }
                }
                low = y0;
                // The band with solid density is the last one sampled. Everything below it is
                // written as solid without sampling.
                if (solid) {
                    break;
                }
            }
            if (PLANT_BANDS && low > minY) {
                low += BAND_BLOCKS;
                low = Math.min(low, cut);
            }
            // The gap between the cut and the top of the volume gets the placeholder.
            out.setRange(cut - minY, sizeY - (cut - minY), PLACEHOLDER);
            if (low > minY) {
                out.setRange(0, low - minY, 1.0f);
            }
            BAND_QUERIES.incrementAndGet();
            BAND_PER_MILLE.addAndGet(1000L * (cut - low) / sizeY);
            // check treats everything below this index as not compared, and instead requires the
            // game's fill to be solid somewhere below it.
            return low - minY;
        }

        /** Computes the volume again with the game's own fill and compares: the kept part
         *  must be equal as bits, the left-out sky negative, the cached 2D nodes unchanged
         *  and the aquifer's answers over the sky the same. Any difference switches the
         *  truncation off unless in verify mode. */
        private void check(SamplerContext context, DensityBuffer out, DensityVolume volume, int keptY, int lowest,
            int cut, ChunkInfo info, boolean verify) {
            int sizeY = volume.sizeY();
            int columns = volume.sizeX() * volume.sizeZ();
            long bad = 0;
            int highestSolid = -1;
            double highestSky = Double.NEGATIVE_INFINITY;
            int firstBadColumn = -1;
            int firstBadY = Integer.MIN_VALUE;
            StringBuilder detail = new StringBuilder();
            // Taken before the game's fill, so any change of cached values caused by that fill
            // shows up.
            float[] probesBefore = probeCachedNodes(context, volume, cut);
            try (ScopedDensityBuffer reference = context.acquireBuffer(volume)) {
                original.sampleVolume(context, reference, volume);
                float[] probesAfter = probeCachedNodes(context, volume, cut);
                if (probesBefore != null && probesAfter != null) {
                    for (int i = 0; i < probesBefore.length; i++) {
                        if (!sameProbe(probesBefore[i], probesAfter[i])) {
                            bad++;
                            PROBE_MISMATCHES.incrementAndGet();
                            if (detail.length() == 0) {
                                detail.append("first cause: a cached 2D node read (node ")
                                    .append(i % 3 == 0 ? "offset" : i % 3 == 1 ? "jaggedness" : "factor")
                                    .append(", probe ").append(i / 3).append(") answers ").append(probesBefore[i])
                                    .append(" after the truncated fill and ").append(probesAfter[i])
                                    .append(" after the game's fill");
                            }
                        }
                    }
                }
                for (int column = 0; column < columns; column++) {
                    int base = column * sizeY;
                    for (int y = 0; y < sizeY; y++) {
                        float expected = reference.get(base + y);
                        if (expected > 0.0f) {
                            highestSolid = Math.max(highestSolid, y);
                        }
                        boolean different;
                        // Layers below the lowest sampled y hold synthetic solid values and are
                        // not compared bit for bit.
                        if (y < lowest) {
                            different = false;
                        } else if (y < keptY) {
                            // Raw bits make NaN and -0.0 count exactly, so the kept part must
                            // match the game's fill bit for bit.
                            different = Float.floatToRawIntBits(expected) != Float.floatToRawIntBits(out.get(base + y));
                        } else {
                            // The left-out sky only has to be negative in the game's fill. A NaN
                            // there counts as a difference.
                            different = !(expected < 0.0f);
                            highestSky = Math.max(highestSky, expected);
                        }
                        if (different) {
                            bad++;
                            if (firstBadColumn < 0) {
                                firstBadColumn = column;
                                firstBadY = volume.minBlockY() + y;
                            }
                        }
                    }
                }
                // Below the sampled bands the game must have solid density somewhere.
                if (lowest > 0 && highestSolid < lowest) {
                    bad++;
                }
                // The aquifer is replayed only when everything else matched.
                if (bad == 0) {
                    bad += replayAquifer(info.aquifer(), reference, volume, keptY, detail);
                }
                if (bad != 0 || verify) {
                    // On any difference, or in verify mode, the game's fill replaces the output,
                    // so a wrong cut never leaves this method.
                    out.copyFrom(reference);
                }
            }
            CHECKED.incrementAndGet();
            if (bad != 0) {
                MISMATCHES.addAndGet(bad);
                EvteTecOptimization.LOGGER.error(
                    "[Structure OMG sky truncation] DIFFERS from the game's own fill in {} voxels of a chunk volume at x={} z={} (cut at y={}, aquifer skip level {}, density-independent from y={}, first difference column {} y={}); {} {}",
                    bad, volume.minBlockX(), volume.minBlockZ(), cut, info.skipAboveY(), info.safeFromY(),
                    firstBadColumn, firstBadY, verify ? "verify mode: reported only" : "switched OFF for this run",
                    detail);
                if (!verify) {
                    // A single difference switches the truncation off for the rest of the run.
                    off = true;
                }
            } else if (verify && CHECKED.get() % 200 == 1) {
                EvteTecOptimization.LOGGER.info(
                    "[Structure OMG sky truncation] verify: {} chunk volumes compared, 0 differences (highest density in the left-out sky of the last one: {})",
                    CHECKED.get(), highestSky);
            }
        }
    }

    /** Asks the aquifer for every left-out voxel once with the game's density and once
     *  with the placeholder; returns the number of differing answers or update flags. */
    private static long replayAquifer(Aquifer aquifer, DensityBuffer reference, DensityVolume volume, int keptY,
        StringBuilder detail) {
        if (aquifer == null) {
            return 0;
        }

        long bad = 0;
        int sizeY = volume.sizeY();
        for (int column = 0; column < volume.sizeX() * volume.sizeZ(); column++) {
            int blockX = volume.blockX(column % volume.sizeX());
            int blockZ = volume.blockZ(column / volume.sizeX());
            for (int y = keptY; y < sizeY; y++) {
                int blockY = volume.blockY(y);
                // The shouldScheduleFluidUpdate flag comes from the latest computeSubstance call,
                // so it is read straight after each call.
                BlockState real = aquifer.computeSubstance(blockX, blockY, blockZ, reference.get(column * sizeY + y));
                boolean realFlag = aquifer.shouldScheduleFluidUpdate();
                // With the plant set, a positive density is used instead, to test that the replay
                // notices it.
                BlockState cut = aquifer.computeSubstance(blockX, blockY, blockZ, PLANT_AQUIFER ? POISON : PLACEHOLDER);
                if (real != cut || realFlag != aquifer.shouldScheduleFluidUpdate()) {
                    bad++;
                    if (detail.length() == 0) {
                        detail.append("first cause: the aquifer answers ").append(real)
                            .append(" (update flag ").append(realFlag).append(") with the game's density ")
                            .append(reference.get(column * sizeY + y)).append(" and ").append(cut)
                            .append(" with the placeholder at ").append(blockX).append(' ').append(blockY)
                            .append(' ').append(blockZ);
                    }
                }
            }
        }
        return bad;
    }

    /** Equal as bits, or both zero (-0.0 and 0.0 count as the same). */
    private static boolean sameProbe(float a, float b) {
        // Two zeros count as equal whatever their sign bits.
        return Float.floatToRawIntBits(a) == Float.floatToRawIntBits(b) || a == 0 && b == 0;
    }

    public static void disableFromHook(String what, Throwable e) {
        disable(what, e);
    }

    private static void disable(String what, Throwable e) {
        off = true;
        EvteTecOptimization.LOGGER.error(
            "[Structure OMG sky truncation] error in {}: switched OFF for this run, the game's own fill runs",
            what, e);
    }

    private static void report(long fills) {
        long cuts = CUTS.get(), columnCuts = CUTS_COLUMN.get();
        EvteTecOptimization.LOGGER.info("[Structure OMG sky truncation] {} chunk fills reached the sampler: {} cut "
            + "({} % of the volume left out on average), {} with no sky to cut, {} without chunk info, {} with a Blender "
            + "in the context; mean time of a cut fill {} ms, of an uncut one {} ms; height-query columns cut so far: {} "
            + "(mean {} ms; {} of them in bands, on average {} % of the column computed); {} compared with the game's own fill, {} differing voxels",
            fills, cuts, String.format("%.1f", cuts == 0 ? 0 : SKIPPED_PER_MILLE.get() / 10.0 / cuts),
            NOT_PROVABLE.get(), NO_INFO.get(), BLOCKED_BY_CONTEXT.get(),
            String.format("%.2f", cuts == 0 ? 0 : NANOS_CUT.get() / 1.0e6 / cuts),
            String.format("%.2f",
                NOT_PROVABLE.get() == 0 ? 0 : NANOS_PLAIN.get() / 1.0e6 / NOT_PROVABLE.get()),
            columnCuts, String.format("%.3f", columnCuts == 0 ? 0 : NANOS_CUT_COLUMN.get() / 1.0e6 / columnCuts),
            BAND_QUERIES.get(), String.format("%.1f",
            BAND_QUERIES.get() == 0 ? 0 : BAND_PER_MILLE.get() / 10.0 / BAND_QUERIES.get()),
            CHECKED.get(), MISMATCHES.get());
    }
}
