package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.mixin.BeardifierAccessor;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Decides whether a box of cells lies within reach of any Beardifier piece. The first boxes
 * declared out of reach, and then a sample, are checked block by block against the live
 * Beardifier; a difference or a failure switches the option off for the run.
 */
public final class BeardReach {

    private BeardReach() {}

    /**
     * The first 3000 out-of-reach boxes are checked by default, or 300 with the second value.
     */
    private static final long CHECK_FIRST = RefereeDiet.first(3_000L, 300L);
    private static final long EVERY = RefereeDiet.every(61L, 509L);

    public static final boolean PLANT =
            Boolean.getBoolean("structure_omg_optimization.terrain.beard_reach.plant");

    public static final LongAdder IN_BOX = new LongAdder();
    public static final LongAdder NEAR = new LongAdder();
    public static final LongAdder FAR = new LongAdder();
    public static final LongAdder FAR_NONNEG = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder BLOCKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong SEQ = new AtomicLong();

    private static volatile boolean off;

    public static boolean usable() {
        return !off;
    }

    /**
     * Returns the views stored on the Beardifier, otherwise builds uncached views from its pieces
     * and junctions; null when either list is missing or access fails, which also switches reach
     * checks off.
     */
    public static CandidateViews viewsOf(Beardifier live) {
        try {
            CandidateViews views = null;
            if (live instanceof BeardifierViewsHolder holder) { views = holder.evteTec$views(); }
            if (views != null) {
                return views;
            }
            BeardifierAccessor acc = (BeardifierAccessor) live;
            if (acc.evteTec$pieces() == null || acc.evteTec$junctions() == null) {
                return null;
            }
            views = new CandidateViews(
                    acc.evteTec$pieces(), acc.evteTec$junctions(), null);
            return views;
        } catch (RuntimeException | LinkageError e) {
            TerrainOpt.failOpen("Beard reach", e);
            off = true;
            return null;
        }
    }

    /**
     * Whether the box may be reached by a piece. Without views, a live Beardifier or once
     * switched off, every box counts as reached.
     *
     * @param solid  true when only pieces that can lower the density count; the live check then
     *               expects a non-negative value instead of exactly zero
     */
    public static boolean near(CandidateViews views, Beardifier live,
                               int x0, int x1, int y0, int y1, int z0, int z1, boolean solid) {
        IN_BOX.increment();
        if (off || views == null || live == null) {
            NEAR.increment();
            return true;
        }
        if (views.reaches(x0, x1, y0, y1, z0, z1, PLANT, solid)) {
            NEAR.increment();
            return true;
        }
        // Counts solid-cell boxes that pieces which cannot lower the density would still reach;
        // the answer stays out of reach.
        if (solid && views.reaches(x0, x1, y0, y1, z0, z1, PLANT, false)) {
            FAR_NONNEG.increment();
        }

        long n = SEQ.incrementAndGet();
        FAR.increment();
        // Progress is logged every 20000 out-of-reach boxes.
        if (n % 20_000 == 0) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG beard reach] {} cells inside the union box of the pieces: {} reached by a piece, "
                            + "{} out of every piece's reach ({} of them reached by pieces that cannot lower the density, solid-cell questions); "
                            + "{} cells compared with the live Beardifier ({} blocks), {} differences",
                    IN_BOX.sum(), NEAR.sum(), FAR.sum(), FAR_NONNEG.sum(), CHECKED.sum(), BLOCKS.sum(), MISMATCHES.sum());
        }
        // After the first checks, only every 509th (or 61st) box is compared; the rest are
        // returned as out of reach unchecked.
        if (n > CHECK_FIRST) { if (n % EVERY != 0) { return false; } }

        CHECKED.increment();
        try {
            // The check visits every block of the box, so its cost grows with the box volume.
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
                double v = live.compute(new DensityFunction.SinglePointContext(x, y, z));
                BLOCKS.increment();
                // "!(v >= 0.0)" also counts NaN as a difference.
                if (solid ? !(v >= 0.0) : (v != 0.0)) {
                    MISMATCHES.increment();
                    off = true;
                    EvteTecOptimization.LOGGER.error(
                            "[Structure OMG beard reach] DIFFERS: the Beardifier answers {} at ({}, {}, {}), in a cell "
                                    + "declared out of every piece's reach (lowering pieces only: {}) - "
                                    + "the option is switched off for this run", v, x, y, z, solid);
                    // A difference returns reached so the caller evaluates the box fully.
                    return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            TerrainOpt.failOpen("Beard reach referee", e);
            off = true;
            // A failing referee answers reached, which is the conservative choice.
            return true;
        }
    }
}
