/*
 * Memoizes climate target points per quart so repeated samples skip the six density lookups. A
 * call tries a per-thread 16×16 column table first, then one shared hash table tied to a single
 * set of six samplers, and on a miss calls the original and fills both. A column hit at a new
 * height resamples only depth. Reused points are compared with the original call by a per-thread
 * stride, a global warm-up count and forced cases, and a failed compare either lists the
 * temperature sampler against column reuse or sets the volatile off flag.
 */
package com.evtetec.terrain.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * climate_columns: exact and column memo for {@code Climate.Sampler.sample}.
 * An exact hit returns the cached point for the same quart; a column hit reuses
 * the horizontal channels of the same column at a new qy and recomputes only
 * {@code depth()}.
 *
 * <p>Only contexts without {@link Blender#CONTEXT_KEY} or {@link Beardifier#CONTEXT_KEY}
 * data are cached. Reused values are cross-checked against the original call; a
 * column-reuse mismatch disables column reuse for that temperature sampler, any
 * other mismatch switches the optimization off for the run.
 */
public final class ClimateColumns263 {

    /** Full exact verification. */
    private static final boolean CHECK_ALL =
            Boolean.getBoolean("structure_omg_optimization.terrain.climate_check_all");
    /**
     * When the plant property names this path, every reused point gets its temperature raised by
     * one and is always checked, and planted mismatches skip the per-sampler bypass, so they
     * switch the path off.
     */
    private static final boolean PLANT =
            "climate263".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    /**
     * Global check count below which every reused value is compared with the original call.
     */
    private static final long CHECK_FIRST = com.evtetec.opt.RefereeDiet.first(1000L, 200L);
    // Mask for the sampled-check counter.
    private static final int CHECK_MASK = (int) (com.evtetec.opt.RefereeDiet
            .every(128L, 512L) - 1L);

    // Global L2: direct-mapped table for exact-column entries.
    private static final int L2_SIZE = 16384;       // power-of-two
    private static final int L2_MASK = L2_SIZE - 1;
    /**
     * Per-element opaque reads and writes let threads share slots without locking; entries have
     * only final fields, so a reader that sees an entry also sees its values.
     */
    private static final VarHandle ARR =
            MethodHandles.arrayElementVarHandle(L2Entry[].class);

    /** Immutable L2 entry; lookups compare qx, qz and qy. */
    private static final class L2Entry {
        /**
         * Horizontal channels are kept as longs so a column hit can build a new point around a
         * fresh depth.
         */
        final int qx, qz, qy;
        final long t, h, c, e, w;
        final Climate.TargetPoint tp;
        L2Entry(int qx, int qz, long t, long h, long c, long e, long w,
                int qy, Climate.TargetPoint tp) {
            this.qx = qx; this.qz = qz; this.t = t; this.h = h; this.c = c;
            this.e = e; this.w = w; this.qy = qy; this.tp = tp;
        }
    }

    /**
     * One L2 table + the six sampler references it was built for. A lookup
     * with different reference identities allocates a new table.
     */
    private static final class L2Table {
        /**
         * Entries carry no sampler identity, so the whole table is matched against the six
         * samplers by reference equality.
         */
        final DensitySampler tS, hS, cS, eS, dS, wS;
        final L2Entry[] slots = new L2Entry[L2_SIZE];
        L2Table(DensitySampler tS, DensitySampler hS, DensitySampler cS,
                DensitySampler eS, DensitySampler dS, DensitySampler wS) {
            this.tS = tS; this.hS = hS; this.cS = cS; this.eS = eS; this.dS = dS; this.wS = wS;
        }
        boolean matches(DensitySampler tS, DensitySampler hS, DensitySampler cS,
                        DensitySampler eS, DensitySampler dS, DensitySampler wS) {
            return this.tS == tS && this.hS == hS && this.cS == cS
                    && this.eS == eS && this.dS == dS && this.wS == wS;
        }
    }

    /** Per-worker capture + counters. */
    private static final class LocalCol {
        /**
         * A local slot is valid only while tS, dS, qx and qz all match; the other four samplers
         * are not compared here.
         */
        final DensitySampler[] tS = new DensitySampler[256];
        final DensitySampler[] dS = new DensitySampler[256];
        final int[] qx = new int[256], qz = new int[256];
        final long[] t = new long[256], h = new long[256], c = new long[256];
        final long[] e = new long[256], w = new long[256];
        final int[] lastQy = new int[256];
        final Climate.TargetPoint[] lastPoint = new Climate.TargetPoint[256];
        /**
         * The temperature sampler whose column reuse has already passed a check on this thread.
         */
        DensitySampler verified2dTs;
        /**
         * seenBad2dEpoch is the bad2dEpoch this thread last cleared for; the hit counters batch
         * increments and add 1024 to the shared adders each time they reach a multiple of 1024.
         */
        int seenBad2dEpoch, hitsExact, hitsCol, hitsL2, verifyCounter;
    }
    private static final ThreadLocal<LocalCol> LOCAL = ThreadLocal.withInitial(LocalCol::new);

    /** When the check sees a y-dependent horizontal channel, column reuse is bypassed
     * for that temperature sampler while the exact and global tables stay active. */
    public static final LongAdder BYPASSED_2D = new LongAdder();
    /**
     * Temperature samplers caught with a y-dependent horizontal channel; once 64 are listed, a
     * further column mismatch switches the whole path off instead.
     */
    private static final Set<DensitySampler> BAD_2D =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static final LongAdder HITS_EXACT = new LongAdder();
    public static final LongAdder HITS_COL = new LongAdder();
    public static final LongAdder HITS_L2 = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static volatile boolean off;
    private static volatile boolean logged;
    /**
     * Only one table is live: a miss with a different sampler set replaces it, and earlier entries
     * become unreachable.
     */
    private static volatile L2Table activeL2;
    /**
     * Bumped when a sampler joins BAD_2D; each thread compares it with its own seen value and
     * clears its column table on change.
     */
    private static volatile int bad2dEpoch;

    /**
     * Rechecked under the class lock so concurrent misses with the same samplers share one table
     * instead of each replacing it.
     */
    private static L2Table l2For(DensitySampler tS, DensitySampler hS, DensitySampler cS,
                                  DensitySampler eS, DensitySampler dS, DensitySampler wS) {
        L2Table t = activeL2;
        if (t != null && t.matches(tS, hS, cS, eS, dS, wS)) return t;
        synchronized (ClimateColumns263.class) {
            t = activeL2;
            if (t != null && t.matches(tS, hS, cS, eS, dS, wS)) return t;
            t = new L2Table(tS, hS, cS, eS, dS, wS);
            activeL2 = t;
            return t;
        }
    }

    private static int l2Slot(int qx, int qz) {
        // Multiplies qx and qz by odd constants, then folds the high half into the low bits, so
        // the 14 masked bits also depend on high bits of the products.
        int h = (qx * 0x9E3779B9) ^ (qz * 0x85EBCA6B);
        h ^= (h >>> 16);
        return h & L2_MASK;
    }

    private ClimateColumns263() { }

    /** Context gate: only contexts without blender or beardifier data are cached. */
    private static boolean contextClean(SamplerContext ctx) {
        if (ctx == SamplerContext.EMPTY_UNCACHED) return true;
        return ctx.getField(Blender.CONTEXT_KEY) == null                  // no blender data
                && ctx.getField(Beardifier.CONTEXT_KEY) == null;          // no beardifier data
    }

    public static Climate.TargetPoint sample(Climate.Sampler self, int qx, int qy, int qz,
                                             Operation<Climate.TargetPoint> original) {
        if (!OmgOpt.terrainClimateColumns || off) return original.call(qx, qy, qz);
        // Purity gate on the temperature and depth contexts.
        SamplerContext ctx = self.temperature().context();
        if (!contextClean(ctx)) return original.call(qx, qy, qz);
        SamplerContext dCtx;
        // The depth context is checked only when it is a different object from the temperature
        // context, which has already passed.
        if ((dCtx = self.depth().context()) != ctx && !contextClean(dCtx)) return original.call(qx, qy, qz);

        DensitySampler tS = self.temperature().sampler(), hS = self.humidity().sampler(),
                cS = self.continentalness().sampler(), eS = self.erosion().sampler(),
                dS = self.depth().sampler(), wS = self.weirdness().sampler();
        // A listed temperature sampler loses column reuse; exact hits still work for it.
        boolean allow2D = !BAD_2D.contains(tS);

        LocalCol lc = LOCAL.get();
        // A bad Sampler contradicts older 2-D entries on its shared horizontal channels.
        int badEpoch = bad2dEpoch;
        // A sampler was marked bad since this thread last looked, so all local slots and the 2-D
        // verification mark are dropped; nulling tS fails every slot's match.
        if (lc.seenBad2dEpoch != badEpoch) {
            Arrays.fill(lc.tS, null); Arrays.fill(lc.lastPoint, null);
            lc.verified2dTs = null; lc.seenBad2dEpoch = badEpoch;
        }
        // Example: qx = 17, qz = -3 gives (1 << 4) | 13 = 29.
        int slot = ((qx & 15) << 4) | (qz & 15);
        Climate.TargetPoint result;
        boolean wasColReuse = false; // result reuses a column sampled at a different qy.
        L2Entry presetEnt = null; // set iff result came from L2 — used to populate LOCAL.

        // Once the local slot matches, L2 is not consulted; with column reuse refused, a height
        // change falls through to the full miss.
        if (lc.tS[slot] == tS && lc.dS[slot] == dS && lc.qx[slot] == qx && lc.qz[slot] == qz) {
            if (lc.lastQy[slot] == qy && lc.lastPoint[slot] != null) {
                result = lc.lastPoint[slot];
                if ((++lc.hitsExact & 1023) == 0) { HITS_EXACT.add(1024); maybeLog(); }
            } else if (!allow2D) {
                result = null;
            } else {
                wasColReuse = true;
                int bx = QuartPos.toBlock(qx), by = QuartPos.toBlock(qy), bz = QuartPos.toBlock(qz);
                // Only depth is sampled anew, at the quart's block position, and quantized to the
                // same long form.
                long depthLong = Climate.quantizeCoord(self.depth().sampleValue(bx, by, bz));
                if (lc.lastPoint[slot] != null && depthLong == lc.lastPoint[slot].depth()) {
                    result = lc.lastPoint[slot];
                } else {
                    result = new Climate.TargetPoint(lc.t[slot], lc.h[slot], lc.c[slot],
                            lc.e[slot], depthLong, lc.w[slot]);
                }
                if ((++lc.hitsCol & 1023) == 0) { HITS_COL.add(1024); maybeLog(); }
            }
        } else {
            L2Table tbl = activeL2;
            if (tbl != null && tbl.matches(tS, hS, cS, eS, dS, wS)) {
                // A hash slot can hold another column, so qx and qz are compared; a colliding
                // entry counts as a miss.
                L2Entry ent = (L2Entry) ARR.getOpaque(tbl.slots, l2Slot(qx, qz));
                if (ent != null && ent.qx == qx && ent.qz == qz) {
                    // presetEnt marks that the local slot must later be filled from this entry.
                    if (ent.qy == qy) { result = ent.tp; presetEnt = ent; }
                    else if (!allow2D) result = null;
                    else {
                        wasColReuse = true;
                        int bx = QuartPos.toBlock(qx), by = QuartPos.toBlock(qy), bz = QuartPos.toBlock(qz);
                        long depthLong = Climate.quantizeCoord(self.depth().sampleValue(bx, by, bz));
                        result = depthLong == ent.tp.depth() ? ent.tp
                                : new Climate.TargetPoint(ent.t, ent.h, ent.c, ent.e, depthLong, ent.w);
                        presetEnt = ent;
                    }
                    if (result != null && (++lc.hitsL2 & 1023) == 0) { HITS_L2.add(1024); maybeLog(); }
                } else result = null;
            } else result = null;
        }

        if (result != null) {
            if (PLANT) result = new Climate.TargetPoint(result.temperature() + 1L,
                    result.humidity(), result.continentalness(), result.erosion(),
                    result.depth(), result.weirdness());
            // Sampled cross-check of reused values against vanilla.
            int vc = ++lc.verifyCounter;
            // The first column reuse for a temperature sampler on each thread is always checked,
            // so a y-dependent channel is caught before unchecked reuse begins.
            boolean needFirst2dCheck = wasColReuse && lc.verified2dTs != tS;
            if (CHECK_ALL || PLANT || OmgOpt.terrainVerify || needFirst2dCheck
                    || (vc & CHECK_MASK) == 0 || CHECKS.sum() < CHECK_FIRST) {
                CHECKS.increment();
                Climate.TargetPoint ref = original.call(qx, qy, qz);
                if (!ref.equals(result)) {
                    // A column-reuse mismatch blames this temperature sampler's horizontal
                    // channels: it is listed, the epoch is bumped so other threads clear their
                    // tables, and this thread's table is cleared and reseeded from the reference.
                    if (wasColReuse && !PLANT && BAD_2D.size() < 64) {
                        BYPASSED_2D.increment();
                        BAD_2D.add(tS);
                        bad2dEpoch++;
                        Arrays.fill(lc.tS, null); Arrays.fill(lc.lastPoint, null);
                        lc.verified2dTs = null;
                        lc.seenBad2dEpoch = bad2dEpoch;
                        lc.tS[slot] = tS; lc.dS[slot] = dS; lc.qx[slot] = qx; lc.qz[slot] = qz;
                        lc.t[slot] = ref.temperature(); lc.h[slot] = ref.humidity();
                        lc.c[slot] = ref.continentalness(); lc.e[slot] = ref.erosion();
                        lc.w[slot] = ref.weirdness(); lc.lastQy[slot] = qy; lc.lastPoint[slot] = ref;
                        EvteTecOptimization.LOGGER.warn(
                                "[Structure OMG climate 26.3] sampler {} has y-dependent horizontal channel at {},{},{} "
                                        + "(2D column reuse bypassed; exact cache and other dimensions remain active)",
                                Integer.toHexString(System.identityHashCode(tS)), qx, qy, qz);
                        return ref;
                    }
                    // Exact, L2 or planted mismatches, and column mismatches once 64 samplers are
                    // listed, disable the path for the rest of the run.
                    MISMATCHES.increment(); off = true;
                    EvteTecOptimization.LOGGER.error(
                            "[Structure OMG climate 26.3] DIFFERS at quart {},{},{} (cached={} vs ref={}); switched OFF for this run",
                            qx, qy, qz, result, ref);
                    return ref;
                }
                // A passing column reuse marks this sampler verified for the thread, so later
                // reuses fall back to sampled checks.
                if (wasColReuse) lc.verified2dTs = tS;
            }
            // Promote L2 hits into the thread-local cache.
            if (presetEnt != null) {
                // An L2 hit copies the entry's channels into the local slot, so the next call for
                // this column hits locally.
                lc.tS[slot] = tS; lc.dS[slot] = dS; lc.qx[slot] = qx; lc.qz[slot] = qz;
                lc.t[slot] = presetEnt.t; lc.h[slot] = presetEnt.h; lc.c[slot] = presetEnt.c;
                lc.e[slot] = presetEnt.e; lc.w[slot] = presetEnt.w;
                lc.lastQy[slot] = qy; lc.lastPoint[slot] = result;
            } else if (wasColReuse) {
                // A local column hit updates only the served height and point; the stored channels
                // stay.
                lc.lastQy[slot] = qy; lc.lastPoint[slot] = result;
            }
            return result;
        }

        // Full miss: call original, fill L2 + LOCAL.
        Climate.TargetPoint tp = original.call(qx, qy, qz);
        // The fresh point becomes both the local slot and the L2 entry, replacing any column that
        // shared either slot.
        lc.tS[slot] = tS; lc.dS[slot] = dS; lc.qx[slot] = qx; lc.qz[slot] = qz;
        lc.t[slot] = tp.temperature(); lc.h[slot] = tp.humidity(); lc.c[slot] = tp.continentalness();
        lc.e[slot] = tp.erosion(); lc.w[slot] = tp.weirdness();
        lc.lastQy[slot] = qy; lc.lastPoint[slot] = tp;
        L2Table tbl = l2For(tS, hS, cS, eS, dS, wS);
        ARR.setOpaque(tbl.slots, l2Slot(qx, qz), new L2Entry(qx, qz,
                tp.temperature(), tp.humidity(), tp.continentalness(),
                tp.erosion(), tp.weirdness(), qy, tp));
        return tp;
    }

    private static void maybeLog() {
        if (logged) return;
        long n = HITS_EXACT.sum() + HITS_COL.sum() + HITS_L2.sum();
        // Sums grow only in batches of 1024 per thread, so unflushed hits are not yet counted
        // here.
        if (n >= 100_000) {
            logged = true;
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG climate 26.3] active: exact={} col={} L2={}, checks={}, mismatches={}",
                    HITS_EXACT.sum(), HITS_COL.sum(), HITS_L2.sum(), CHECKS.sum(), MISMATCHES.sum());
        }
    }
}
