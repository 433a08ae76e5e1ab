package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Per-thread memo of the End island height function {@code getHeightValue(noise, qx, qz)}.
 *
 * <p>Two tiers: a 16×16 memo of final heights keyed by the exact {@code (qx, qz)} column, and a
 * 64×64 memo of per-grid-cell island tests ({@code noise.getValue(x, z) < -0.9}). Both are reset when
 * the calling thread switches to a different noise instance.
 *
 * <p>Results are checked against the vanilla function for the first calls and then periodically
 * (or always when {@code check_all} is set). The first mismatch or error switches the cache off for
 * good and all later calls go straight to vanilla.
 */
public final class EndIslandCache262 {
    private static final String P = "structure_omg_optimization.terrain.";
    public static final boolean ENABLED = Boolean.getBoolean(P + "end_island_cache");
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "end_island_cache.check_all");
    private static final boolean PLANT = "end_island".equals(System.getProperty(P + "plant"));
    private static final long CHECK_FIRST = RefereeDiet.first(1_000L, 200L);
    private static final long CHECK_MASK = RefereeDiet.every(1_024L, 4_096L) - 1L;
    /** Per-event telemetry. HITS/MISSES/GRID_HITS batch via thread-local locals (flush every 1024 full-cache hits / 4096 island-memo hits); CHECKS and MISMATCHES — diagnostic only — stay exact. */
    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder MISSES = new LongAdder();
    public static final LongAdder GRID_HITS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong SEQ = new AtomicLong();
    private static volatile boolean off;

    private EndIslandCache262() {}

    @FunctionalInterface
    public interface VanillaFn {
        float call(SimplexNoise noise, int qx, int qz);
    }

    /** Per-thread memo bound to one noise instance. */
    private static final class Cache {
        // gState: 0 unknown | 1 not an island | 2 island
        SimplexNoise noise;
        final boolean[] qValid = new boolean[16 * 16];
        final int[] qx = new int[16 * 16];
        final int[] qz = new int[16 * 16];
        final float[] qVal = new float[16 * 16];
        final byte[] gState = new byte[64 * 64];
        final int[] gx = new int[64 * 64];
        final int[] gz = new int[64 * 64];
        int localHits; // flushed to HITS every 1024 full-cache hits
        int localGridHits; // flushed to GRID_HITS when ≥ 4096 island-memo hits accrue

        void reset(SimplexNoise n) {
            noise = n;
            Arrays.fill(qValid, false);
            Arrays.fill(gState, (byte) 0);
        }
    }

    private static final ThreadLocal<Cache> TL = ThreadLocal.withInitial(Cache::new);

    /**
     * Replacement for {@code getHeightValue(noise, qx, qz)}. Results are checked periodically against the
     * vanilla function; errors and mismatches switch the cache off and fall back to vanilla.
     */
    public static float getHeightValue(SimplexNoise noise, int qx, int qz, VanillaFn vanilla) {
        if (!ENABLED || off || noise == null) return vanilla.call(noise, qx, qz);
        try {
            Cache c = TL.get();
            if (c.noise != noise) c.reset(noise);

            // Slot is the low 4 bits of qx and qz, so columns 16 apart share a slot; the stored
            // qx/qz tell them apart on lookup.
            int qSlot = (qx & 15) | ((qz & 15) << 4);
            float result = c.qVal[qSlot];
            // A slot counts as a hit only if it is valid and was filled for this exact column; a
            // stale or colliding entry is recomputed and overwritten.
            if (!c.qValid[qSlot] || c.qx[qSlot] != qx || c.qz[qSlot] != qz) {
                result = computeWithGridCache(c, noise, qx, qz);
                c.qValid[qSlot] = true;
                c.qx[qSlot] = qx;
                c.qz[qSlot] = qz;
                c.qVal[qSlot] = result;
                MISSES.increment();
            } else if ((++c.localHits & 1023) == 0) {
                HITS.add(1024);
            }

            // SEQ is shared by all threads, so the sampling below is global: every call up to
            // CHECK_FIRST is checked, then one call in each CHECK_MASK + 1.
            long n = SEQ.incrementAndGet();
            if (!CHECK_ALL && n > CHECK_FIRST && (n & CHECK_MASK) != 0) return result;
            CHECKS.increment();
            // With the plant property set, the first global call is made to differ by 1.0, which
            // forces a mismatch and switches the cache off.
            float checkVal = PLANT && n == 1 ? result + 1.0f : result;
            float ref = vanilla.call(noise, qx, qz);
            // Raw bit comparison demands an identical float; NaN payloads and -0.0 versus 0.0
            // count as differences.
            if (Float.floatToRawIntBits(checkVal) == Float.floatToRawIntBits(ref)) return result;

            MISMATCHES.increment();
            // Once set, off is never cleared, so every later call on every thread goes to vanilla.
            off = true;
            EvteTecOptimization.LOGGER.error(
                "[Structure OMG end_island_cache 26.2] MISMATCH at ({}, {}): fast={} ref={} -> switched OFF",
                qx, qz, checkVal, ref);
            return ref;
        } catch (Throwable t) {
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG end_island_cache 26.2] error -> fail-open OFF: {}", t.toString());
            return vanilla.call(noise, qx, qz);
        }
    }

    /** Computes the island height for one column, memoizing the per-grid-cell island tests. */
    private static float computeWithGridCache(Cache c, SimplexNoise noise, int qx, int qz) {
        // Java division truncates toward zero, so for negative qx the quotient rounds up and rx is
        // 0 or -1, e.g. qx = -3 gives sx = -1, rx = -1.
        int sx = qx / 2;
        int sz = qz / 2;
        int rx = qx % 2, rz = qz % 2;
        byte[] gState = c.gState;
        int[] gxs = c.gx;
        int[] gzs = c.gz;
        // Base height falls 8 per unit of distance from the origin, e.g. qx = 10, qz = 0 gives 100
        // - 80 = 20, held within -100 to 80.
        float h = 100.0f - Mth.sqrt((float) (qx * qx + qz * qz)) * 8.0f;
        h = Mth.clamp(h, -100.0f, 80.0f);
        int gh = 0; // island-memo hits this call
        for (int dx = -12; dx <= 12; dx++) {
            int igx = sx + dx;
            // Grid coordinates are widened to long so the squared distance test cannot overflow
            // int.
            long gx = igx;
            long gx2 = gx * gx;
            int gxIdx = igx & 63;
            for (int dz = -12; dz <= 12; dz++) {
                int igz = sz + dz;
                long gz = igz;
                // Cells within distance 64 of the origin, where gx² + gz² ≤ 4096, are never tested
                // as islands.
                if (gx2 + gz * gz <= 4096L) continue;
                // Island tests use a 64×64 slot ring keyed by the low 6 bits; gx and gz store the
                // full coordinates that own each slot.
                int gSlot = gxIdx | ((igz & 63) << 6);
                byte st = gState[gSlot];
                boolean isIsland;
                if (st == 0 || gxs[gSlot] != igx || gzs[gSlot] != igz) {
                    isIsland = noise.getValue(gx, gz) < -0.9F;
                    gxs[gSlot] = igx;
                    gzs[gSlot] = igz;
                    gState[gSlot] = isIsland ? (byte) 2 : (byte) 1;
                } else {
                    isIsland = st == 2;
                    gh++;
                }
                if (!isIsland) continue;
                // Weight is always between 9 and 21, since the remainder of a non-negative value
                // mod 13 is below 13.
                float weight = (Mth.abs(gx) * 3439.0f + Mth.abs(gz) * 147.0f) % 13.0f + 9.0f;
                // Offset from the column to the cell centre in column units, two columns per grid
                // cell.
                float ox = (float) (rx - dx * 2), oz = (float) (rz - dz * 2);
                float val = 100.0f - Mth.sqrt(ox * ox + oz * oz) * weight;
                val = Mth.clamp(val, -100.0f, 80.0f);
                h = Math.max(h, val);
            }
        }
        // The local count is added to GRID_HITS only after reaching 4096, so up to 4095 per thread
        // may be unreported.
        if (gh > 0 && (c.localGridHits += gh) >= 4096) { // amortize the contended LongAdder over >= 4096 hits
            GRID_HITS.add(c.localGridHits);
            c.localGridHits = 0;
        }
        return h;
    }
}
