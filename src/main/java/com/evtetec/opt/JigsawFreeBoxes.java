package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A stand-in for the jigsaw placer's free-space shape: a bounding box plus the list of boxes
 * cut out of it. Overlap tests against an on-grid candidate box are answered directly from
 * the bounds and the cuts; the real shape is built only when something asks for it.
 * Results are checked against the game's join on a sample, and any disagreement or error
 * switches this off for the rest of the run.
 */
public final class JigsawFreeBoxes {

    /** Test only: plants a fault in the box test so the check can be shown to catch it. */
    private static final boolean PLANT =
            "jigsaw_free_boxes".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    /** Check every test against the game's join instead of a sample. */
    private static final boolean CHECK_ALL = Boolean.getBoolean(
            "structure_omg_optimization.structure.jigsaw_free_boxes.check_all");
    /** Sampled checks skip shapes with more cuts than this. */
    private static final int CHECK_MAX_REMOVED = 24;
    /** The first tests are always checked, then every CHECK_EVERY-th. */
    private static final long CHECK_FIRST = RefereeDiet.first(300, 100);
    /**
     * CHECK_EVERY must be a power of two for the mask in joinIsNotEmpty to sample correctly.
     */
    private static final long CHECK_EVERY = RefereeDiet.every(1L << 10, 1L << 12);

    private JigsawFreeBoxes() {}

    /** Once set, stays set for the run. */
    private static volatile boolean off;

    public static final LongAdder ROOTS = new LongAdder();
    public static final LongAdder TESTS = new LongAdder();
    /** Differences recorded as cuts instead of being joined. */
    public static final LongAdder REMOVES = new LongAdder();
    public static final LongAdder FALLBACK = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /** Drives the check sampling. */
    private static final java.util.concurrent.atomic.AtomicLong SEQ =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * False for good once any check or error has switched this off.
     */
    public static boolean usable() {
        return !off;
    }

    private static void fail(String why, Throwable t) {
        // Only the first failure is logged.
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG jigsaw free boxes] switched OFF for this run: {}", why, t);
        }
    }

    /** True when every value is a multiple of 1/4 and well within range. */
    private static boolean onGrid(double a, double b, double c, double d, double e, double f) {
        return onGrid(a) && onGrid(b) && onGrid(c) && onGrid(d) && onGrid(e) && onGrid(f);
    }

    private static boolean onGrid(double v) {
        double q = v * 4.0;
        // A multiple of 1/4 is held exactly by a double, so the box test compares exact values the
        // same way the game's join does; the 1e7 limit keeps values where quarter steps stay
        // exact.
        return q == Math.rint(q) && Math.abs(v) < 1.0e7;
    }

    /**
     * A box with an ordered list of removed boxes. Children made by {@link #minus} share the
     * parent's cut array while they extend it in order, and copy it when they fork.
     */
    public static final class FreeBoxShape extends VoxelShape {

        /**
         * A 1x1x1 shape for the superclass only; every query goes to the built shape.
         */
        private static final BitSetDiscreteVoxelShape PLACEHOLDER = new BitSetDiscreteVoxelShape(1, 1, 1);

        /** The shape this one was cut from, or {@code null} for the first box. */
        private final FreeBoxShape parent;
        /** The built shape, or {@code null} until something asks for it. */
        private volatile VoxelShape real;

        @Override public boolean m_83281_() { return real().m_83281_(); }
        @Override public DoubleList m_7700_(Direction.Axis axis) {
            return real().m_7700_(axis);
        }

        /** Returns {@code null} when the box is not on the grid. */
        static FreeBoxShape of(AABB bound) {
            if (!onGrid(bound.f_82288_, bound.f_82289_, bound.f_82290_,
                        bound.f_82291_, bound.f_82292_, bound.f_82293_)) return null;
            return new FreeBoxShape(bound.f_82288_, bound.f_82289_, bound.f_82290_,
                                    bound.f_82291_, bound.f_82292_, bound.f_82293_, new Removed(), 0, null);
        }

        private FreeBoxShape(double minX, double minY, double minZ,
                             double maxX, double maxY, double maxZ,
                             Removed removed, int n, FreeBoxShape parent) {
            // Coordinates are set after super, so they must not be read from within the superclass
            // constructor.
            super(PLACEHOLDER);
            this.parent = parent;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.removed = removed;
            // Only the first n cuts of removed belong to this shape; entries past n*6 belong to a
            // descendant.
            this.n = n;
        }

        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;
        /** Removed boxes in order, possibly shared with ancestors and descendants. */
        private final Removed removed;
        /** Number of removed boxes that belong to this shape. */
        private final int n;

        private static final class Removed {
            /** {@code { x0, y0, z0, x1, y1, z1, ... }} */
            double[] d = new double[24];
            /** filled length of {@code d} */
            int used;
        }

        /** Appends a cut; copies the shared array first when it has already been extended past this shape. */
        FreeBoxShape minus(double x0, double y0, double z0, double x1, double y1, double z1) {
            Removed r = removed;
            // Another child has already appended past this shape, so this cut goes into a fresh
            // copy of the first n cuts.
            if (r.used != n * 6) {
                Removed c = new Removed();
                // Room for this shape's cuts, one more, and two spare cuts, with at least 24
                // values; for n = 3 that is max(24, 36) = 36.
                c.d = Arrays.copyOf(r.d, Math.max(24, (n + 1) * 6 + 12));
                c.used = n * 6;
                r = c;
            }
            // Doubles the array when the next six values do not fit.
            if (r.used + 6 > r.d.length)
                r.d = Arrays.copyOf(r.d, r.d.length * 2);
            int u = r.used;
            r.d[u] = x0;
            r.d[u + 1] = y0;
            r.d[u + 2] = z0;
            r.d[u + 3] = x1;
            r.d[u + 4] = y1;
            r.d[u + 5] = z1;
            r.used = u + 6;
            return new FreeBoxShape(minX, minY, minZ, maxX, maxY, maxZ, r, n + 1, this);
        }

        /** True when the candidate leaves the bounds or overlaps any removed box. */
        boolean sticksOut(double b0, double b1, double b2, double b3, double b4, double b5) {
            // Touching a face counts as inside, matching a join that only reports shared volume.
            if (b0 < minX || b1 < minY || b2 < minZ
                    || b3 > maxX || b4 > maxY || b5 > maxZ) return true;
            double[] d = removed.d;
            int end = n * 6;
            for (int i = 0; i < end; i += 6)
                if (b0 < d[i + 3] && d[i] < b3
                        && b1 < d[i + 4] && d[i + 1] < b4
                        && b2 < d[i + 5] && d[i + 2] < b5)
                    return true;
            return false;
        }

        /** Planted fault: like {@link #sticksOut} but skips every other removed box. */
        boolean sticksOutPlanted(double b0, double b1, double b2, double b3, double b4, double b5) {
            if (b0 < minX || b1 < minY || b2 < minZ
                    || b3 > maxX || b4 > maxY || b5 > maxZ) return true;
            double[] d = removed.d;
            int end = n * 6;
            // The step of 12 tests every second cut only, so the check has a fault to catch.
            for (int i = 0; i < end; i += 12)
                if (b0 < d[i + 3] && d[i] < b3
                        && b1 < d[i + 4] && d[i + 1] < b4
                        && b2 < d[i + 5] && d[i + 2] < b5)
                    return true;
            return false;
        }

        /** Builds the real shape from the nearest built ancestor, storing it on every shape on the way. */
        VoxelShape real() {
            VoxelShape r = real;
            if (r != null) return r;
            int depth = 0;
            FreeBoxShape first = this;
            // Walks up to the nearest shape that is already built, or to the root.
            while (first.real == null && first.parent != null) {
                first = first.parent;
                depth++;
            }
            if (first.real == null)
                first.real = Shapes.m_83064_(new AABB(first.minX, first.minY, first.minZ,
                        first.maxX, first.maxY, first.maxZ));
            FreeBoxShape[] chain = new FreeBoxShape[depth];
            FreeBoxShape c = this;
            // Fills the chain root-first so the cuts are applied in the order they were made.
            for (int i = depth - 1; i >= 0; i--) {
                chain[i] = c;
                c = c.parent;
            }
            VoxelShape cur = first.real;
            for (int i = 0; i < depth; i++) {
                FreeBoxShape node = chain[i];
                double[] d = node.removed.d;
                // The last cut of each shape is the one that shape added over its parent.
                int k = (node.n - 1) * 6;
                cur = Shapes.m_83148_(cur,
                        Shapes.m_83064_(new AABB(d[k], d[k + 1], d[k + 2], d[k + 3], d[k + 4], d[k + 5])), BooleanOp.f_82685_);
                node.real = cur;
            }
            // Set by the loop, or by the root build when depth is 0.
            return real;
        }
    }

    /** The placer's starting free box, or {@code null} when switched off or off the grid. */
    public static VoxelShape parentBox(AABB box) {
        return off ? null : FreeBoxShape.of(box);
    }

    /**
     * The first difference of two plain boxes as a FreeBoxShape, or {@code null} when the
     * operands are not two on-grid boxes.
     */
    public static VoxelShape root(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (!off && op == BooleanOp.f_82685_ && !a.m_83281_() && !b.m_83281_()) {
            try {
                // Exactly two coordinates per axis means a single box; anything else leaves the
                // game's join to handle it.
                if (a.m_7700_(Direction.Axis.X).size() != 2 || a.m_7700_(Direction.Axis.Y).size() != 2
                        || a.m_7700_(Direction.Axis.Z).size() != 2 || b.m_7700_(Direction.Axis.X).size() != 2
                        || b.m_7700_(Direction.Axis.Y).size() != 2 || b.m_7700_(Direction.Axis.Z).size() != 2) {
                    return null;
                }
                FreeBoxShape f = FreeBoxShape.of(a.m_83215_());
                AABB r = b.m_83215_();
                if (f == null || !onGrid(r.f_82288_, r.f_82289_, r.f_82290_, r.f_82291_, r.f_82292_, r.f_82293_)) {
                    return null;
                }
                ROOTS.increment();
                return f.minus(r.f_82288_, r.f_82289_, r.f_82290_, r.f_82291_, r.f_82292_, r.f_82293_);
            } catch (RuntimeException | LinkageError ex) {
                fail("root threw " + ex, ex);
                return null;
            }
        }
        return null;
    }

    /**
     * The placer's overlap test. An on-grid box candidate is answered by {@link FreeBoxShape#sticksOut};
     * anything else goes to the game's join on the built shape.
     */
    public static boolean joinIsNotEmpty(VoxelShape left, VoxelShape right, BooleanOp op)
    {
        // Only ever called with a FreeBoxShape on the left; any other shape throws here.
        FreeBoxShape fs = (FreeBoxShape) left;
        // Only the not-same test (f_82683_) is answered from the boxes; other ops use the built
        // shape.
        if (off || op != BooleanOp.f_82683_) {
            return Shapes.m_83157_(fs.real(), right, op);
        }
        try {
            // An empty candidate overlaps nothing.
            if (right.m_83281_()) return false;
            if (right.m_7700_(Direction.Axis.X).size() != 2
                    || right.m_7700_(Direction.Axis.Y).size() != 2
                    || right.m_7700_(Direction.Axis.Z).size() != 2) {
                FALLBACK.increment();
                return Shapes.m_83157_(fs.real(), right, op);
            }
            double c0x = right.m_83288_(Direction.Axis.X), c0y = right.m_83288_(Direction.Axis.Y), c0z = right.m_83288_(Direction.Axis.Z);
            double c1x = right.m_83297_(Direction.Axis.X), c1y = right.m_83297_(Direction.Axis.Y), c1z = right.m_83297_(Direction.Axis.Z);
            if (!onGrid(c0x, c0y, c0z, c1x, c1y, c1z)) {
                FALLBACK.increment();
                return Shapes.m_83157_(fs.real(), right, op);
            }
            boolean fast = PLANT
                    ? fs.sticksOutPlanted(c0x, c0y, c0z, c1x, c1y, c1z)
                    : fs.sticksOut(c0x, c0y, c0z, c1x, c1y, c1z);
            TESTS.increment();
            long n = SEQ.incrementAndGet();
            // Sampled checks skip shapes with many cuts, where building the real shape costs more;
            // CHECK_ALL overrides both limits.
            if (!CHECK_ALL && (n > CHECK_FIRST && (n & (CHECK_EVERY - 1)) != 0
                    || fs.n > CHECK_MAX_REMOVED)) return fast;
            boolean vanilla = Shapes.m_83157_(fs.real(), right, op);
            CHECKED.increment();
            if (vanilla != fast) {
                MISMATCHES.increment();
                fail("the box test answers " + fast + ", the game's join " + vanilla
                        + " (candidate " + c0x + "," + c0y + "," + c0z + " - "
                        + c1x + "," + c1y + "," + c1z + ")", null);
                // The game's answer is used on a mismatch, so the result is still right for this
                // call.
                return vanilla;
            }
            return fast;
        } catch (RuntimeException | LinkageError ex) {
            fail("test threw " + ex, ex);
            return Shapes.m_83157_(fs.real(), right, op);
        }
    }

    /**
     * The placer's difference: an on-grid box is recorded as a cut; anything else goes to the
     * game's join on the built shape.
     */
    public static VoxelShape joinUnoptimized(VoxelShape left, VoxelShape right, BooleanOp op) {
        FreeBoxShape fs = (FreeBoxShape) left;
        if (off || op != BooleanOp.f_82685_) return Shapes.m_83148_(fs.real(), right, op);
        try {
            // Removing an empty shape leaves the free space unchanged.
            if (right.m_83281_()) return left;
            if (right.m_7700_(Direction.Axis.X).size() != 2
                    || right.m_7700_(Direction.Axis.Y).size() != 2
                    || right.m_7700_(Direction.Axis.Z).size() != 2) {
                FALLBACK.increment();
                return Shapes.m_83148_(fs.real(), right, op);
            }
            double x0 = right.m_83288_(Direction.Axis.X), y0 = right.m_83288_(Direction.Axis.Y), z0 = right.m_83288_(Direction.Axis.Z);
            double x1 = right.m_83297_(Direction.Axis.X), y1 = right.m_83297_(Direction.Axis.Y), z1 = right.m_83297_(Direction.Axis.Z);
            if (!onGrid(x0, y0, z0, x1, y1, z1)) {
                FALLBACK.increment();
                return Shapes.m_83148_(fs.real(), right, op);
            }
            REMOVES.increment();
            return fs.minus(x0, y0, z0, x1, y1, z1);
        } catch (RuntimeException | LinkageError ex) {
            fail("removal threw " + ex, ex);
            return Shapes.m_83148_(fs.real(), right, op);
        }
    }
}
