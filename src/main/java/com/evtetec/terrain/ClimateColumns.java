package com.evtetec.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Terrain flag {@code climate_columns}: a per-thread cache of climate sampler columns. The first
 * sample of a (sampler, qx, qz) column comes from the game; later samples in that column reuse its
 * temperature, humidity, continentalness, erosion and weirdness and only recompute depth.
 *
 * <p>Results are compared with the game's own value for the first {@link #CHECK_FIRST} checks, on
 * a sampler's first unverified off-base or far sample, and on 1 hit in 64 afterwards. A mismatch
 * away from the base height bypasses that sampler; a mismatch at the base height switches the
 * cache off for the run.
 */
public final class ClimateColumns {
    private static final boolean CHECK_ALL = Boolean.getBoolean("structure_omg_optimization.terrain.climate_check_all");
    // Debug: plants an error in the cached temperature so the checks must catch it.
    private static final boolean PLANT = "climate262".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    // Checks always done at the start of the run (counted across all threads).
    private static final long CHECK_FIRST = 1000L;

    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    private static volatile boolean off;
    private static volatile boolean logged;
    private static final AtomicInteger BAD_EPOCH = new AtomicInteger();
    private static final AtomicInteger BAD_WARN_COUNT = new AtomicInteger();

    // Samplers found to differ, shared across threads. Keys hold the sampler weakly by identity,
    // so a collected sampler's entry is dropped through the queue.
    private static final ReferenceQueue<Object> BAD_QUEUE = new ReferenceQueue<>();
    private static final ConcurrentHashMap<WeakIdKey, Boolean> BAD_SAMPLERS =
            new ConcurrentHashMap<>();

    private static final class WeakIdKey extends WeakReference<Object> {
        final int hash;
        WeakIdKey(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof WeakIdKey other) {
                Object a = get();
                // A cleared key equals nothing, so a stale entry is only reachable through the
                // queue poll and never matches a lookup.
                return a != null && a == other.get(); // a cleared reference never matches
            }
            return false;
        }
    }

    private ClimateColumns() {}

    /** Drop the entries of collected samplers. */
    private static void expungeBad() {
        for (java.lang.ref.Reference<? extends Object> ref; (ref = BAD_QUEUE.poll()) != null; ) {
            BAD_SAMPLERS.remove(ref);
        }
    }

    private static boolean isBadShared(Climate.Sampler s) {
        // isEmpty avoids allocating a lookup key on every sample when no sampler has ever
        // mismatched.
        if (BAD_SAMPLERS.isEmpty()) return false; // normal world: no map lookup / no allocation
        expungeBad();
        // A queue-less key is used only for lookup, so it never lands in BAD_QUEUE.
        return BAD_SAMPLERS.containsKey(new WeakIdKey(s, null)); // lookup key only, never stored
    }

    private static void markBadShared(Climate.Sampler s) {
        expungeBad();
        // Only the first marking of a sampler bumps the epoch, so repeated reports do not reset
        // every thread's trust.
        if (BAD_SAMPLERS.putIfAbsent(new WeakIdKey(s, BAD_QUEUE), Boolean.TRUE) == null) {
            // new bad sampler: every thread drops its verified samplers on the next sample
            BAD_EPOCH.incrementAndGet();
        }
    }

    /** Number of bad samplers still retained (not yet collected). */
    public static int retainedBadCount() { expungeBad(); return BAD_SAMPLERS.size(); }

    /** Whether the cache is switched off for this run. */
    public static boolean isOff() { return off; }

    /** Whether this sampler bypasses the cache: the cache is off or the sampler is known bad. */
    public static boolean isSamplerOff(Climate.Sampler s) {
        return off || s != null && isBadShared(s);
    }

    /** Per-thread column cache: 16x16 slots indexed by the low bits of qx and qz. */
    private static final class Col {
        final Object[] sampler = new Object[256];
        final int[] qx = new int[256], baseQy = new int[256], qz = new int[256];
        final long[] t = new long[256], h = new long[256], c = new long[256],
                e = new long[256], w = new long[256];
        // Last quantized depth and its TargetPoint per slot, reused while the depth stays the same.
        final long[] lastDepth = new long[256];
        final Climate.TargetPoint[] lastPoint = new Climate.TargetPoint[256];
        // Samplers this thread found bad, held weakly in 8 rotating slots.
        @SuppressWarnings("unchecked")
        final WeakReference<Object>[] badLocal =
                (WeakReference<Object>[]) new WeakReference[8];
        int badLocalNext;
        // Last sampler verified off its base height in this thread.
        Object verifiedSampler;
        // Last sampler verified at least 8 quarts from its base height in this thread.
        Object verifiedFarSampler;
        int badEpoch; // epoch of the shared bad set last seen by this thread
        // Hit counter, published into HITS per 1024.
        int hits;

        boolean isLocalBad(Object s) {
            for (int i = 0; i < 8; i++) {
                WeakReference<Object> r = badLocal[i];
                if (r != null) {
                    Object v = r.get();
                    if (v == s) return true;
                    if (v == null) badLocal[i] = null; // collected slot -> free
                }
            }
            return false;
        }

        void markLocalBad(Object s) {
            badLocal[badLocalNext++ & 7] = new WeakReference<>(s);
            if (verifiedSampler == s) verifiedSampler = null;    // drop any trust in the bad sampler
            if (verifiedFarSampler == s) verifiedFarSampler = null;
        }

        /** Drop every cached slot of a sampler after a mismatch. */
        void evictSampler(Object s) {
            for (int i = 0; i < 256; i++) {
                if (sampler[i] == s) {
                    sampler[i] = null;
                    lastPoint[i] = null;
                }
            }
        }
    }

    private static final ThreadLocal<Col> COL = ThreadLocal.withInitial(Col::new);

    /** Wraps Climate.Sampler.sample with the column cache. */
    public static Climate.TargetPoint sample(Climate.Sampler self, int qx, int qy, int qz,
                                             Operation<Climate.TargetPoint> original) {
        if (!OmgOpt.terrainClimateColumns || off) return original.call(qx, qy, qz);
        Col col = COL.get();
        int ep = BAD_EPOCH.get();
        // A new shared bad sampler drops this thread's verified samplers, so they must pass a
        // check again.
        if (col.badEpoch != ep) { // a new bad sampler appeared: rebuild trust
            col.verifiedSampler = null;
            col.verifiedFarSampler = null;
            col.badEpoch = ep;
        }
        // known bad sampler -> direct call before any column book-keeping
        if (col.verifiedSampler != self && (col.isLocalBad(self) || isBadShared(self))) return original.call(qx, qy, qz);
        // 16x16 slots by low bits of qx and qz; the column's first qy becomes its base height.
        int slot = ((qx & 15) << 4) | (qz & 15);
        if (col.sampler[slot] != self || col.qx[slot] != qx || col.qz[slot] != qz) {
            Climate.TargetPoint tp = original.call(qx, qy, qz);
            col.sampler[slot] = self;
            col.qx[slot] = qx; col.baseQy[slot] = qy; col.qz[slot] = qz;
            col.t[slot] = tp.temperature(); col.h[slot] = tp.humidity();
            col.c[slot] = tp.continentalness(); col.e[slot] = tp.erosion();
            col.w[slot] = tp.weirdness();
            col.lastDepth[slot] = tp.depth(); col.lastPoint[slot] = tp;
            return tp; // the game's own value for this call - no compare needed
        }
        int bx = QuartPos.toBlock(qx), by = QuartPos.toBlock(qy), bz = QuartPos.toBlock(qz);
        // depth varies with height, so it is recomputed for every sample
        long depth = Climate.quantizeCoord((float) self.depth().compute(new DensityFunction.SinglePointContext(bx, by, bz)));
        Climate.TargetPoint result;
        // The last TargetPoint is reused only while the quantized depth is unchanged, since every
        // other field is fixed for the column.
        if (!PLANT && depth == col.lastDepth[slot] && col.lastPoint[slot] != null) {
            result = col.lastPoint[slot];
        } else {
            result = new Climate.TargetPoint(
                    PLANT ? col.t[slot] + 1L : col.t[slot], col.h[slot],
                    col.c[slot], col.e[slot], depth, col.w[slot]);
            if (!PLANT) { // a planted value is never memoised
                col.lastDepth[slot] = depth;
                col.lastPoint[slot] = result;
            }
        }
        // HITS lags by up to 1023 per thread; the 1024-block test also gates the summary log.
        if ((++col.hits & 1023) == 0) {
            HITS.add(1024);
            // one summary line once a million hits are reached
            if (!logged && HITS.sum() >= 1_000_000L) {
                logged = true;
                EvteTecOptimization.LOGGER.info("[Structure OMG climate] column cache: {} biome samples answered from the column, {} compared with the game's own value, {} differences",
                        HITS.sum(), CHECKS.sum(), MISMATCHES.sum());
            }
        }
        int dy = Math.abs(qy - col.baseQy[slot]); // quart distance from the column's base height
        // first off-base or far sample of a sampler not yet verified in this thread
        boolean needFirstCheck = (col.verifiedSampler != self && dy != 0)
                || (col.verifiedFarSampler != self && dy >= 8);
        long n = CHECK_FIRST;
        // CHECKS.sum() is global, so the first 1000 checks are shared across all threads, not
        // given to each.
        if (needFirstCheck || PLANT || (col.hits & 63) == 0L || CHECK_ALL || OmgOpt.terrainVerify || CHECKS.sum() < n) {
            CHECKS.increment();
            Climate.TargetPoint reference = original.call(qx, qy, qz);
            if (!reference.equals(result)) {
                MISMATCHES.increment();
                // never serve this sampler's cached values again
                col.evictSampler(self);
                // A mismatch at dy 0 cannot be blamed on height reuse, so it (or a planted error)
                // switches the whole cache off.
                if (!PLANT && dy != 0) {
                    // differs away from the base height: bypass this sampler only
                    col.markLocalBad(self);
                    markBadShared(self);
                    // Warnings are capped at 4 per run, though every bad sampler is still
                    // bypassed.
                    if (BAD_WARN_COUNT.incrementAndGet() <= 4) {
                        EvteTecOptimization.LOGGER.warn("[Structure OMG climate] sampler {} differs at quart {},{},{} ({} vs {}): bypassed (other samplers remain cached)",
                                Integer.toHexString(System.identityHashCode(self)), qx, qy, qz, result, reference);
                    }
                } else if (!off) {
                    // differs at the base height (or planted): switch the whole cache off
                    off = true;
                    EvteTecOptimization.LOGGER.error("[Structure OMG climate] DIFFERS at quart {},{},{} ({} vs {}){}; switched OFF for this run",
                            qx, qy, qz, result, reference,
                            PLANT ? " (planted error ON, expected)" : "");
                }
                // The game's own value is returned on any mismatch, so a wrong cached point is
                // never served.
                return reference;
            }
            // a matching off-base sample makes the sampler trusted in this thread
            if (dy != 0) {
                col.verifiedSampler = self;
                // Records the epoch seen when trust was granted, so a later new bad sampler still
                // clears it.
                col.badEpoch = BAD_EPOCH.get();
            }
            if (dy >= 8) col.verifiedFarSampler = self;
        }
        return result;
    }
}
