/*
 * Checks that a precompiled plan builds the same density-function graph as the original noise code
 * at three hooks: the noise router, the full density and the climate sampler. For the first two
 * hooks, the plan path runs first and the entries it appended to the shared interpolator and
 * cell-cache lists are copied. Those lists are then trimmed back to their starting size, and the
 * original operation runs. verifyIsomorphic and verifySpline walk both results together through
 * one State, which holds a one-to-one identity map for stateful markers, a memo of proven pairs
 * and the first failure message. On a mismatch or exception the plan is disabled and a mismatch
 * counter grows, and every public method returns the original operation's result.
 */
package com.evtetec.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.terrain.mixin.FlatCacheValuesAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * NoiseWrapReferee — the differential verifier.
 *
 * <p>Builds the wrapped result through the precompiled {@link NoiseWrapPlan}, then
 * runs the ORIGINAL operation and walks the two structures in lockstep:
 *
 * <ul>
 *   <li>nodes must have the same class and bit-identical bounds;</li>
 *   <li>non-stateful records must have equal skeletons and isomorphic children;</li>
 *   <li>stateful markers must hit a consistent identity bijection (plan ↔ original) —
 *       no duplicates, no collapse — and sit at the same interpolator / cell-cache index.</li>
 * </ul>
 *
 * <p>Any failure calls {@link NoiseWrapPlan#disable}; the ORIGINAL result is always returned.
 */
public final class NoiseWrapReferee {

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private NoiseWrapReferee() {
    }

    /**
     * Shared walk state for one verification. The identity bijection is kept as a
     * forward (plan -> original) and a reverse (original -> plan) map.
     */
    private static final class State {
        /**
         * Interpolator entries the plan path appended, in append order. This is null in hooks 2
         * and 3, which turns off the interpolator index check.
         */
        final List<?> planInterps;
        /**
         * Entries the original path appended; position i here must hold the partner of position i
         * in planInterps.
         */
        final List<?> refInterps;
        /**
         * Cell-cache entries from the plan path; when null, as in hooks 2 and 3, the cell-cache
         * index check is skipped.
         */
        final List<?> planCaches;
        final List<?> refCaches;
        /**
         * True only in hook 3, where each stateful marker in the plan result must be the very same
         * instance as its original counterpart, not just a structural partner.
         */
        final boolean requireSameStateful;
        /**
         * Forward half of the bijection: a plan marker stays bound to the first original marker it
         * was paired with, and any other pairing later fails.
         */
        final IdentityHashMap<DensityFunction, DensityFunction> p2r = new IdentityHashMap<>();
        /**
         * Reverse half; without it two distinct plan markers could map onto one original marker
         * and the collapse would go unseen.
         */
        final IdentityHashMap<DensityFunction, DensityFunction> r2p = new IdentityHashMap<>();
        /** (plan node -> the original nodes it has already been proven isomorphic to). */
        final IdentityHashMap<DensityFunction, IdentityHashMap<DensityFunction, Boolean>> verified =
            new IdentityHashMap<>();
        /**
         * Only the first message is kept, so the failures returned while the recursion unwinds do
         * not overwrite the root cause used in the disable reason.
         */
        String failReason;

        State(List<?> planInterps, List<?> refInterps, List<?> planCaches, List<?> refCaches,
              boolean requireSameStateful) {
            this.planInterps = planInterps;
            this.refInterps = refInterps;
            this.planCaches = planCaches;
            this.refCaches = refCaches;
            this.requireSameStateful = requireSameStateful;
        }

        /**
         * Always returns false, so callers can write either "return st.fail(...)" or "ok ||
         * st.fail(...)".
         */
        boolean fail(String msg) {
            if (this.failReason == null) {
                this.failReason = msg;
            }
            return false;
        }
    }

    /** Position of {@code obj} by reference identity in {@code list}, or -1. */
    private static int indexOfIdentity(List<?> list, Object obj) {
        // Uses == rather than equals, so two equal records at different positions are not
        // confused; this is a linear scan per lookup.
        for (int i = 0, n = list.size(); i < n; i++) {
            if (list.get(i) == obj) {
                return i;
            }
        }
        return -1;
    }

    // ----------------------------------------------------------------------
    // Recursive structural verification
    // ----------------------------------------------------------------------

    private static boolean verifyIsomorphic(DensityFunction p, DensityFunction r, State st) {
        // The checks run in order: null, exact class, bit-identical bounds, then dispatch by kind
        // (stateful marker, identity leaf, memoised pair, spline, allowlisted record). Anything
        // else fails, and null on either side fails even when both are null.
        if (p == null || r == null) {
            return st.fail("null node: " + p + " vs " + r);
        }
        if (p.getClass() != r.getClass()) {
            return st.fail("class mismatch: " + p.getClass().getName() + " vs " + r.getClass().getName());
        }
        // Raw bits treat an identical NaN as equal and tell 0.0 from -0.0, which == would not.
        if (Double.doubleToRawLongBits(p.minValue()) != Double.doubleToRawLongBits(r.minValue())
            || Double.doubleToRawLongBits(p.maxValue()) != Double.doubleToRawLongBits(r.maxValue())) {
            return st.fail("bounds mismatch on " + p.getClass().getSimpleName()
                + ": [" + p.minValue() + "," + p.maxValue() + "] vs [" + r.minValue() + "," + r.maxValue() + "]");
        }

        // --- Stateful leaves: identity bijection (p2r/r2p one-to-one; no duplicates, no collapse). ---
        if (p instanceof DensityFunctions.MarkerOrMarked pm) {
            // The cast cannot fail, because the class check above already proved both sides have
            // the same class.
            DensityFunctions.MarkerOrMarked rm = (DensityFunctions.MarkerOrMarked) r;
            if (st.requireSameStateful && p != r) {
                return st.fail("stateful identity mismatch on " + p.getClass().getSimpleName());
            }
            // These lookups decide the case. If both are unbound, this is a first pairing. If each
            // is bound to the other, this is a repeat visit. Any other combination breaks the
            // bijection.
            DensityFunction prevR = st.p2r.get(p);
            DensityFunction prevP = st.r2p.get(r);
            // The pair is recorded before the kind and index checks, so a later revisit of (A, B)
            // returns true at once, while (A, C) or (D, B) fails.
            if (prevR == null && prevP == null) {
                st.p2r.put(p, r);
                st.r2p.put(r, p);
                String pmk = NoiseWrapPlan.markerKind(pm);
                String rmk = NoiseWrapPlan.markerKind(rm);
                if (!pmk.equals(rmk)) {
                    return st.fail("marker type mismatch: " + pmk + " vs " + rmk);
                }
                // The check runs only when lists are supplied (hook 1). If the marker is missing
                // from both lists, pi and ri are both -1 but the check still fails because pi < 0.
                if ("interpolated".equals(pmk) && st.planInterps != null) {
                    int pi = indexOfIdentity(st.planInterps, p);
                    int ri = indexOfIdentity(st.refInterps, r);
                    if (pi < 0 || pi != ri) {
                        return st.fail("interpolator index mismatch: " + pi + " vs " + ri);
                    }
                } else if ("cache_all_in_cell".equals(pmk) && st.planCaches != null) {
                    int pi = indexOfIdentity(st.planCaches, p);
                    int ri = indexOfIdentity(st.refCaches, r);
                    if (pi < 0 || pi != ri) {
                        return st.fail("cellCache index mismatch: " + pi + " vs " + ri);
                    }
                } else if ("flat_cache".equals(pmk) && p instanceof FlatCacheValuesAccessor pfa) {
                    // Identity bijection alone cannot detect two *distinct* FlatCaches
                    // that hold different cached values (each then maps to a distinct
                    // partner, so the bijection stays one-to-one). Compare the cached
                    // grids directly.
                    double[] pv = pfa.evteTec$values();
                    double[] rv = ((FlatCacheValuesAccessor) r).evteTec$values();
                    if (pv.length != rv.length) {
                        return st.fail("FlatCache length mismatch");
                    }
                    for (int i = 0; i < pv.length; i++) {
                        if (Double.doubleToRawLongBits(pv[i]) != Double.doubleToRawLongBits(rv[i])) {
                            return st.fail("FlatCache value mismatch at " + i);
                        }
                    }
                }
                // The wrapped child is walked only on the first pairing; a revisit returns early
                // below, which also stops the walk on graphs that share subtrees.
                return verifyIsomorphic(pm.wrapped(), rm.wrapped(), st);
            }
            if (prevR == r && prevP == p) {
                return true;
            }
            return st.fail("stateful bijection broken on " + p.getClass().getSimpleName());
        }

        // --- Identity-only leaves: must be the very same instance, never compared structurally. ---
        if (NoiseWrapPlan.isAllowedIdentityLeaf(p)) {
            // Identity leaves are never walked structurally; the only accepted partner is the same
            // object.
            return (p == r) || st.fail("identity leaf mismatch: " + p.getClass().getSimpleName());
        }

        // --- Proven subtree: already verified isomorphic in this walk → skip re-walk. ---
        {
            // A pair proven earlier in this walk is accepted without walking its subtree again,
            // which keeps shared subgraphs from being re-verified once per parent.
            IdentityHashMap<DensityFunction, Boolean> row = st.verified.get(p);
            if (row != null && Boolean.TRUE.equals(row.get(r))) {
                return true;
            }
        }

        boolean ok;
        // --- Spline (cubic spline + coordinate children). ---
        if (p instanceof DensityFunctions.Spline ps) {
            // The class check already matched, so the cast holds; the spline trees are compared by
            // verifySpline.
            ok = verifySpline(ps.spline(), ((DensityFunctions.Spline) r).spline(), st);
        } else if (NoiseWrapPlan.isAllowedRecord(p.getClass())) {
            // --- Records: non-stateful. Compare skeleton (children replaced by indexed
            // slots carrying their bounds) and recurse in mapChildren order. ---
            ArrayList<DensityFunction> pKids = new ArrayList<>();
            ArrayList<DensityFunction> rKids = new ArrayList<>();
            // mapChildren rebuilds the node with each child replaced by the returned value.
            // Swapping children for SlotKey(index, min, max) leaves a skeleton whose equality
            // covers the node's own fields plus child positions and bounds. The real children are
            // collected in visit order for the recursion below.
            DensityFunction pSkel = p.mapChildren(c -> {
                int idx = pKids.size();
                pKids.add(c);
                return new NoiseWrapPlan.SlotKey(idx, c.minValue(), c.maxValue());
            });
            DensityFunction rSkel = r.mapChildren(c -> {
                int idx = rKids.size();
                rKids.add(c);
                return new NoiseWrapPlan.SlotKey(idx, c.minValue(), c.maxValue());
            });
            // If the child counts differ, the loop below could index past rKids, so this guard
            // must stay ahead of it.
            if (pKids.size() != rKids.size() || !pSkel.equals(rSkel)) {
                return st.fail("record skeleton mismatch on " + p.getClass().getSimpleName());
            }
            ok = true;
            // Children are compared pairwise in mapChildren order, and the loop stops at the first
            // failure.
            for (int i = 0; i < pKids.size(); i++) {
                if (!verifyIsomorphic(pKids.get(i), rKids.get(i), st)) {
                    ok = false;
                    break;
                }
            }
        } else {
            // Class outside the allowlist.
            return st.fail("disallowed class during verify: " + p.getClass().getName());
        }

        if (ok) {
            // Only successful pairs are memoised, keyed plan node to original node, because one
            // plan node may legitimately match more than one original.
            st.verified.computeIfAbsent(p, k -> new IdentityHashMap<>()).put(r, Boolean.TRUE);
        }
        return ok;
    }

    /** Deep compare a CubicSpline pair; coordinates compared recursively as density funcs. */
    private static boolean verifySpline(CubicSpline<DensityFunctions.Spline.Coordinate> p,
                                        CubicSpline<DensityFunctions.Spline.Coordinate> r, State st) {
        // Splines get the same pattern as density functions: exact class, raw-bit bounds, then
        // per-kind contents.
        if (p.getClass() != r.getClass()) {
            return st.fail("spline class mismatch");
        }
        if (Float.floatToRawIntBits(p.minValue()) != Float.floatToRawIntBits(r.minValue())
            || Float.floatToRawIntBits(p.maxValue()) != Float.floatToRawIntBits(r.maxValue())) {
            return st.fail("spline bounds mismatch: [" + p.minValue() + "," + p.maxValue()
                + "] vs [" + r.minValue() + "," + r.maxValue() + "]");
        }
        // A constant spline has no children; its value must match bit for bit.
        if (p instanceof CubicSpline.Constant<?> pc) {
            CubicSpline.Constant<?> rc = (CubicSpline.Constant<?>) r;
            return Float.floatToRawIntBits(pc.value()) == Float.floatToRawIntBits(rc.value())
                || st.fail("spline constant mismatch");
        }
        if (p instanceof CubicSpline.Multipoint<DensityFunctions.Spline.Coordinate> pm) {
            CubicSpline.Multipoint<DensityFunctions.Spline.Coordinate> rm =
                (CubicSpline.Multipoint<DensityFunctions.Spline.Coordinate>) r;
            // Arrays.equals on float arrays compares elements by floatToIntBits, so every location
            // and derivative must match exactly, including order and length.
            if (!Arrays.equals(pm.locations(), rm.locations()) || !Arrays.equals(pm.derivatives(), rm.derivatives())) {
                return st.fail("spline arrays mismatch");
            }
            // The coordinate's density function goes through the shared State, so markers inside
            // spline coordinates join the same bijection as the rest of the graph.
            if (!verifyIsomorphic(pm.coordinate().function(), rm.coordinate().function(), st)) {
                return false;
            }
            List<CubicSpline<DensityFunctions.Spline.Coordinate>> pv = pm.values();
            List<CubicSpline<DensityFunctions.Spline.Coordinate>> rv = rm.values();
            if (pv.size() != rv.size()) {
                return st.fail("spline values size mismatch");
            }
            for (int i = 0; i < pv.size(); i++) {
                if (!verifySpline(pv.get(i), rv.get(i), st)) {
                    return false;
                }
            }
            return true;
        }
        // Spline classes other than constant and multipoint are not compared and count as failure.
        return st.fail("unknown spline class: " + p.getClass().getName());
    }

    // ----------------------------------------------------------------------
    // Hook 1 — router
    // ----------------------------------------------------------------------

    private static void trimList(List<?> list, int targetSize) {
        // Pops from the tail until the list is at targetSize; does nothing when the list is
        // already at or below that size.
        while (list.size() > targetSize) {
            list.remove(list.size() - 1);
        }
    }

    public static NoiseRouter verifyRouter(
        NoiseWrapPlan plan,
        NoiseRouter router,
        DensityFunction.Visitor visitor,
        Operation<NoiseRouter> original,
        Function<DensityFunction, DensityFunction> wrapNew,
        List<?> interpolators,
        List<?> cellCaches,
        Map<DensityFunction, DensityFunction> wrapped
    ) {
        // The sizes on entry mark where this call's appends begin; everything past them belongs to
        // whichever path ran last.
        final int savedI = interpolators.size();
        final int savedC = cellCaches.size();

        // --- Plan path: record what it appended to the listener lists. ---
        NoiseRouter planRouter;
        List<Object> planInterps;
        List<Object> planCaches;
        try {
            // The plan path builds every slot through wrapNew, which may append to the
            // interpolator and cell-cache lists.
            DensityFunction[] slots = plan.execute(wrapNew);
            planRouter = plan.buildRouter(slots);
            // The appended ranges are copied, because subList views would change once the lists
            // are trimmed for the original run.
            planInterps = new ArrayList<>(interpolators.subList(savedI, interpolators.size()));
            planCaches = new ArrayList<>(cellCaches.subList(savedC, cellCaches.size()));
        } catch (Throwable t) {
            // No router built on the plan path; discard any listener residue, return ORIGINAL.
            trimList(interpolators, savedI);
            trimList(cellCaches, savedC);
            // The shared wrapped map is emptied so entries made on the plan path cannot carry into
            // the original run.
            wrapped.clear();
            NoiseWrapPlan.MISMATCHES.increment();
            plan.disable("verifyRouter threw " + t);
            return original.call(router, visitor);
        }

        // Reset listener state to ORIGINAL-only truth, then run the ORIGINAL path.
        trimList(interpolators, savedI);
        trimList(cellCaches, savedC);
        wrapped.clear();
        // The original runs only after the reset, so its appends also start at savedI and savedC,
        // and positions in both copies line up.
        NoiseRouter refRouter = original.call(router, visitor);

        List<Object> refInterps = new ArrayList<>(interpolators.subList(savedI, interpolators.size()));
        List<Object> refCaches = new ArrayList<>(cellCaches.subList(savedC, cellCaches.size()));

        // --- Compare ---
        State st = new State(planInterps, refInterps, planCaches, refCaches, false);
        // Equal list sizes are required first, because the loops below index refInterps and
        // refCaches by plan positions.
        boolean ok = planInterps.size() == refInterps.size() && planCaches.size() == refCaches.size();
        if (!ok) {
            st.fail("list size mismatch interps=" + planInterps.size() + "/" + refInterps.size()
                + " caches=" + planCaches.size() + "/" + refCaches.size());
        }

        if (ok) {
            DensityFunction[] pf = routerFields(planRouter);
            DensityFunction[] rf = routerFields(refRouter);
            // One State spans all 15 router fields, so a marker reachable from two fields must
            // pair with the same original marker both times.
            for (int i = 0; i < 15 && ok; i++) {
                ok = verifyIsomorphic(pf[i], rf[i], st);
            }
            // List entries are walked too. Those already reached from the router fields hit the
            // revisit branch, which confirms that each entry pairs with the partner found through
            // the fields.
            for (int i = 0; i < planInterps.size() && ok; i++) {
                ok = verifyIsomorphic((DensityFunction) planInterps.get(i), (DensityFunction) refInterps.get(i), st);
            }
            for (int i = 0; i < planCaches.size() && ok; i++) {
                ok = verifyIsomorphic((DensityFunction) planCaches.get(i), (DensityFunction) refCaches.get(i), st);
            }
        }

        if (!ok) {
            NoiseWrapPlan.MISMATCHES.increment();
            plan.disable("Hook 1 mismatch: " + st.failReason);
        }
        // Even on a mismatch the caller receives the original router; the plan only affects later
        // calls through disable.
        return refRouter; // ORIGINAL result — correctness release valve.
    }

    /** The 15 router fields in a fixed order. */
    private static DensityFunction[] routerFields(NoiseRouter r) {
        // The order is fixed so that index i refers to the same router field in both arrays.
        return new DensityFunction[]{
            r.barrierNoise(), r.fluidLevelFloodednessNoise(), r.fluidLevelSpreadNoise(), r.lavaNoise(),
            r.temperature(), r.vegetation(), r.continents(), r.erosion(), r.depth(), r.ridges(),
            r.preliminarySurfaceLevel(), r.finalDensity(), r.veinToggle(), r.veinRidged(), r.veinGap()
        };
    }

    // ----------------------------------------------------------------------
    // Hook 2 — full density
    // ----------------------------------------------------------------------

    public static DensityFunction verifyFull(
        NoiseWrapPlan plan,
        DensityFunction fn,
        DensityFunction refFinal,
        DensityFunctions.BeardifierOrMarker beardifier,
        DensityFunction.Visitor visitor,
        Operation<DensityFunction> original,
        Function<DensityFunction, DensityFunction> wrapNew,
        List<?> interpolators,
        List<?> cellCaches
    ) {
        // Non-standard shape: mark verified and return the ORIGINAL result.
        if (!NoiseWrapPlan.isStandardFullDensity(fn, refFinal)) {
            // When isStandardFullDensity rejects the shape, nothing is compared: the beardifier is
            // still marked verified, CHECKED grows, and the original result is returned.
            plan.markVerified(beardifier);
            NoiseWrapPlan.CHECKED.increment();
            return original.call(fn, visitor);
        }

        final int savedI = interpolators.size();
        final int savedC = cellCaches.size();

        DensityFunction planFull;
        Object planAddedCache;
        try {
            // The plan form is add(refFinal, beardifier) wrapped in cacheAllInCell and passed
            // through wrapNew.
            DensityFunction added = DensityFunctions.add(refFinal, beardifier);
            planFull = wrapNew.apply(DensityFunctions.cacheAllInCell(added));
            // For example, if savedC is 4, exactly 5 caches and an unchanged interpolator count
            // must follow; the new cache then sits at index 4.
            if (interpolators.size() != savedI || cellCaches.size() != savedC + 1) {
                throw new IllegalStateException("Hook 2 list growth unexpected");
            }
            planAddedCache = cellCaches.get(savedC);
        } catch (Throwable t) {
            trimList(interpolators, savedI);
            trimList(cellCaches, savedC);
            NoiseWrapPlan.MISMATCHES.increment();
            plan.disable("verifyFull threw " + t);
            return original.call(fn, visitor);
        }

        // Reference: reset the listener lists and run the ORIGINAL.
        trimList(interpolators, savedI);
        trimList(cellCaches, savedC);
        DensityFunction refFull = original.call(fn, visitor);

        // With null lists the index checks are skipped, and markers are paired only through the
        // bijection.
        State st = new State(null, null, null, null, false);
        // The original must show the same list growth as the plan: no interpolators and exactly
        // one cell cache.
        boolean ok = interpolators.size() == savedI && cellCaches.size() == savedC + 1;
        if (!ok) {
            st.fail("Hook 2 ref list growth unexpected");
        } else {
            // The result and the appended cache share one State, so the cache reached inside each
            // result must pair with the cache that path appended to the list.
            ok = verifyIsomorphic(planFull, refFull, st)
                && verifyIsomorphic((DensityFunction) planAddedCache, (DensityFunction) cellCaches.get(savedC), st);
        }

        if (ok) {
            plan.markVerified(beardifier);
            NoiseWrapPlan.CHECKED.increment();
        } else {
            NoiseWrapPlan.MISMATCHES.increment();
            plan.disable("Hook 2 mismatch: " + st.failReason);
        }
        // The caller receives the original result whether or not the check passed.
        return refFull;
    }

    // ----------------------------------------------------------------------
    // Hook 3 — climate sampler
    // ----------------------------------------------------------------------

    public static Climate.Sampler verifyClimate(
        NoiseWrapPlan plan,
        Climate.Sampler planSampler,
        NoiseRouter router,
        List<Climate.ParameterPoint> spawnTarget,
        Operation<Climate.Sampler> original,
        List<?> interpolators,
        List<?> cellCaches
    ) {
        final int savedI = interpolators.size();
        final int savedC = cellCaches.size();

        // No plan path runs in this hook; planSampler arrives already built and is compared to the
        // original's sampler.
        Climate.Sampler refSampler = original.call(router, spawnTarget);

        // Climate samplers must share the exact stateful instances, so any distinct marker pair
        // fails here.
        State st = new State(null, null, null, null, true); // stateful identity REQUIRED here
        // The original call must not grow either list, and spawnTarget must be the same list
        // object. The six climate functions are then compared in order, and the && stops at the
        // first failure.
        boolean ok = interpolators.size() == savedI && cellCaches.size() == savedC
            && planSampler.spawnTarget() == refSampler.spawnTarget()
            && verifyIsomorphic(planSampler.temperature(), refSampler.temperature(), st)
            && verifyIsomorphic(planSampler.humidity(), refSampler.humidity(), st)
            && verifyIsomorphic(planSampler.continentalness(), refSampler.continentalness(), st)
            && verifyIsomorphic(planSampler.erosion(), refSampler.erosion(), st)
            && verifyIsomorphic(planSampler.depth(), refSampler.depth(), st)
            && verifyIsomorphic(planSampler.weirdness(), refSampler.weirdness(), st);

        if (ok) {
            plan.markClimateVerified();
        } else {
            NoiseWrapPlan.MISMATCHES.increment();
            plan.disable("Hook 3 climate mismatch: " + st.failReason);
            // Unlike hooks 1 and 2, a climate failure is also logged as an error with the first
            // failure reason.
            EvteTecOptimization.LOGGER.error(
                "[Structure OMG noise_wrap_plan] climate verify failed: {}", st.failReason);
        }
        return refSampler; // ORIGINAL result.
    }
}
