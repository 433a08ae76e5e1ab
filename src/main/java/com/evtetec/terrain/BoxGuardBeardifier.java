package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.mixin.BeardifierAccessor;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Bounds guard around a plain Beardifier: samples outside the union bounds of the chunk's candidate
 * views answer 0.0 without calling it. A sampled share of those samples is still compared with the
 * live Beardifier; any nonzero answer switches the guard off for the run.
 */
public final class BoxGuardBeardifier implements DensityFunctions.BeardifierOrMarker {
    private static final long CHECK_FIRST = RefereeDiet.first(300_000L, 30_000L);
    /** Debug: shrinks the guard box to a small cube around its centre so the checks must catch a difference. */
    private static final boolean PLANT = Boolean.getBoolean("structure_omg_optimization.terrain.beardifier_guard.plant");

    public static final LongAdder GUARDS = new LongAdder();     // chunks given the guarded Beardifier
    public static final LongAdder OUTSIDE = new LongAdder();    // samples answered 0.0 w/o touching the Beardifier
    public static final LongAdder INSIDE = new LongAdder();     // in-bounds samples passed to the live Beardifier
    public static final LongAdder CHECKS = new LongAdder();     // outside samples compared with the live Beardifier
    public static final LongAdder MISMATCHES = new LongAdder(); // ANY nonzero outside-bounds Beardifier answer -> guard OFF

    /** Outside samples always compared with the live Beardifier; after that, 1 in 64 per guard. */
    private static final AtomicLong CHECK_BUDGET = new AtomicLong(CHECK_FIRST);
    private static volatile boolean off;

    private final Beardifier inner;
    // Union bounds of the candidate views; the plant flag shrinks these to a cube of +-2 around the centre.
    private final int x0, x1, y0, y1, z0, z1;

    private long outside, inside, tick;

    private BoxGuardBeardifier(Beardifier inner, int[] b) {
        this.inner = inner;
        if (PLANT) {
            // Midpoint of each axis; the shrunken box is 5 blocks wide inclusive.
            int cx = (b[0] + b[1]) >> 1, cy = (b[2] + b[3]) >> 1, cz = (b[4] + b[5]) >> 1;
            this.x0 = cx - 2; this.x1 = cx + 2;
            this.y0 = cy - 2; this.y1 = cy + 2;
            this.z0 = cz - 2; this.z1 = cz + 2;
        } else {
            this.x0 = b[0]; this.x1 = b[1];
            this.y0 = b[2]; this.y1 = b[3];
            this.z0 = b[4]; this.z1 = b[5];
        }
    }

    /** The live Beardifier behind the guard. */
    public Beardifier innerBeardifier() { return inner; }

    /**
     * Wraps a plain Beardifier in a bounds guard when its candidate views give union bounds;
     * anything else is returned unchanged.
     */
    public static DensityFunctions.BeardifierOrMarker guard(DensityFunctions.BeardifierOrMarker beardifier) {
        // Any fault here falls back to the stock Beardifier and switches the guard off.
        try {
        // Exact class match only; subclasses and markers pass through unchanged.
        if (off || beardifier == null || beardifier.getClass() != Beardifier.class) return beardifier; // other implementations untouched
        Beardifier live = (Beardifier) beardifier;
        if (BeardifierMembers.foreign() && !BeardifierMembers.onlyMoogs()) return beardifier;
        // Guard only when the Moogs pruner state matches the members found on the Beardifier.
        if (BeardifierMembers.moogsMembers()
                ? (!MoogsBeardifierPruner.PRESENT || !MoogsBeardifierPruner.listsEmpty(live)) // pruner missing / lists not empty -> off
                : (MoogsBeardifierPruner.PRESENT && !MoogsBeardifierPruner.listsEmpty(live))) return beardifier;
        // Views attached to the Beardifier are preferred; otherwise they are built from its pieces
        // and junctions.
        CandidateViews views = live instanceof BeardifierViewsHolder h ? h.evteTec$views() : null;
        if (views == null) {
            BeardifierAccessor acc = (BeardifierAccessor) live;
            if (acc.evteTec$pieces() == null || acc.evteTec$junctions() == null) return beardifier;
            views = new CandidateViews(acc.evteTec$pieces(), acc.evteTec$junctions(), null);
        }
        int[] bounds = views.unionBounds();
        // Null union bounds mean no box could be derived, so the Beardifier stays unguarded.
        if (bounds == null) return beardifier;
        // n is read before incrementing, so the first guard (n = 0) also logs.
        long n = GUARDS.sum(); GUARDS.increment();
        // Progress line every 128 guarded chunks.
        if ((n & 127L) == 0L) {
            EvteTecOptimization.LOGGER.info("[Structure OMG beardifier guard] {} chunk Beardifiers guarded; samples answered 0.0 outside the reach of the pieces: {}, passed to the Beardifier: {}; {} compared with the live Beardifier, {} differences",
                    GUARDS.sum(), OUTSIDE.sum(), INSIDE.sum(), CHECKS.sum(), MISMATCHES.sum());
        }
        return new BoxGuardBeardifier(live, bounds);
        } catch (RuntimeException | LinkageError e) {
            com.evtetec.terrain.TerrainOpt.failOpen("Beardifier guard", e);
            off = true; // stock Beardifier for the rest of the run
            return beardifier;
        }
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        int x = context.blockX(), y = context.blockY(), z = context.blockZ();
        // Bounds are inclusive; once off, every sample goes to the live Beardifier, including
        // guards already created.
        if (off || (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1)) {
            // Counts are published in blocks of 16384, so totals lag by up to 16383 per guard.
            if (((++inside) & 16383) == 0) INSIDE.add(16384);
            return inner.compute(context);
        }
        if (((++outside) & 16383) == 0) OUTSIDE.add(16384);
        long budget = CHECK_BUDGET.get();
        // The shared budget is read before decrementing so, once spent, threads stop contending on
        // it; racing threads may drive it below zero, which only ends the first phase. After that
        // each guard checks 1 outside sample in 64.
        if (budget > 0 && CHECK_BUDGET.getAndDecrement() > 0 || (++tick & 63) == 0) {
            double live = inner.compute(context);
            CHECKS.increment();
            // Any nonzero value outside the bounds means the bounds missed a contribution, so the
            // guard is disabled for every chunk.
            if (live != 0.0) {
                MISMATCHES.increment(); off = true;
                EvteTecOptimization.LOGGER.error("[Structure OMG beardifier guard] DIFFERS: the Beardifier answers {} at ({}, {}, {}), outside the reach the guard computed - the guard is switched off for this run",
                        live, x, y, z);
                return live; // the live answer that exposed the difference
            }
        }
        return 0.0;
    }

    /**
     * Unbounded range, since the wrapped Beardifier's range is not narrowed here.
     */
    @Override public double minValue() { return Double.NEGATIVE_INFINITY; }
    @Override public double maxValue() { return Double.POSITIVE_INFINITY; }
}
