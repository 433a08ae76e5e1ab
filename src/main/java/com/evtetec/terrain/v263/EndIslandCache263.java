package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * End island height cache (2d).
 *
 * <p><b>2-layer cache, per thread:</b>
 * <ol>
 *   <li><b>Per-pixel result cache (16x16 direct-mapped)</b> — repeated calls at the
 *       same (x, z) return the stored result without recompute.</li>
 *   <li><b>Per-grid noise state cache (64x64 direct-mapped)</b> — remembers for each
 *       grid cell (gx, gz) whether {@code noise.get(gx, gz)} is below {@code -0.9}, so
 *       the noise is evaluated at most once per cell while it stays in its slot.</li>
 * </ol>
 *
 * <p><b>End-to-end verify:</b> the first calls and then a sampled subset (by a shared
 * sequence counter and a bit mask) are re-run through the vanilla function and compared
 * bit-by-bit. On a mismatch or an error the cache switches itself off.
 *
 * <p>Default off. Enable via {@code -Dstructure_omg_optimization.terrain.end_island_cache=true}.
 */
public final class EndIslandCache263 {
    private static final String P = "structure_omg_optimization.terrain.";

    public static final boolean ENABLED = Boolean.getBoolean(P + "end_island_cache");
    /** Developer: check every single call (deep verification mode). */
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "end_island_cache.check_all");
    /** Plant: the first checked value is offset by +1.0 so the verify sees a mismatch. */
    private static final boolean PLANT = "end_island".equals(System.getProperty(P + "plant"));

    /** Calls up to this sequence number are all checked. */
    private static final long CHECK_FIRST = RefereeDiet.first(1000L, 200L);
    /** After that, calls whose sequence number has all these bits clear are checked. */
    private static final long CHECK_MASK = RefereeDiet.every(1024L, 4096L) - 1L;

    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder MISSES = new LongAdder();
    public static final LongAdder GRID_HITS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /** Call sequence counter driving the verify sampling. */
    private static final AtomicLong SEQ = new AtomicLong();
    private static volatile boolean off;

    /** Function type: (noise, x, z) -> float (vanilla signature). */
    @FunctionalInterface
    public interface VanillaFn {
        float call(SimplexNoise noise, int qx, int qz);
    }

    private static final class Cache {
        // Per-pixel result cache (256 slots, direct-mapped by qx & 15, qz & 15)
        final boolean[] qValid = new boolean[16 * 16];
        final int[] qx = new int[16 * 16];
        final int[] qz = new int[16 * 16];
        final float[] qVal = new float[16 * 16];

        // Per-grid state cache 64x64 direct-mapped (noise state 0/1/2)
        // 0=not yet, 1=not an island, 2=island (noise below threshold)
        final byte[] gState = new byte[64 * 64];
        final int[] gx = new int[64 * 64];
        final int[] gz = new int[64 * 64];

        // Local counters, flushed to the shared adders in bulk
        int localHits;      // per-pixel cache hits
        int localGridHits;  // per-grid state cache hits

        SimplexNoise noise;  // the noise this cache's contents belong to

        void reset(SimplexNoise n) {
            this.noise = n;
            Arrays.fill(qValid, false);
            Arrays.fill(gState, (byte) 0);
        }
    }

    private static final ThreadLocal<Cache> TL = ThreadLocal.withInitial(Cache::new);

    private EndIslandCache263() {}

    /**
     * Cached getHeightValue. Replaces vanilla (SimplexNoise, int, int) -> float.
     * Caches per-pixel results + per-grid noise state.
     */
    public static float getHeightValue(SimplexNoise noise, int qx, int qz, VanillaFn vanilla) {
        // With the cache disabled, switched off, or given a null noise, every call goes straight
        // to the vanilla function, so the result always equals vanilla.
        if (!ENABLED || off || noise == null) return vanilla.call(noise, qx, qz);
        try {
            Cache c = TL.get();
            // Both cache layers hold results for one noise instance only; a different instance on
            // this thread wipes both before any lookup.
            if (c.noise != noise) c.reset(noise);

            // The slot uses the low 4 bits of each coordinate, so (17, 3) and (1, 3) share slot
            // 49; the stored qx/qz decide whether it is a real hit.
            int qSlot = (qx & 15) | ((qz & 15) << 4);
            float result;
            if (c.qValid[qSlot] && c.qx[qSlot] == qx && c.qz[qSlot] == qz) {
                result = c.qVal[qSlot];
                // throttled hit count
                if ((++c.localHits & 1023) == 0) {
                    HITS.add(1024);
                }
            } else {
                result = computeWithGridCache(c, noise, qx, qz);
                c.qValid[qSlot] = true;
                c.qx[qSlot] = qx;
                c.qz[qSlot] = qz;
                c.qVal[qSlot] = result;
                MISSES.increment();
            }

            // Sampled end-to-end verify against vanilla
            long n = SEQ.incrementAndGet();
            // With CHECK_MASK = 1023, calls past CHECK_FIRST are checked at 1024, 2048 and so on;
            // CHECK_ALL checks every call.
            if (CHECK_ALL || n <= CHECK_FIRST || (n & CHECK_MASK) == 0L) {
                CHECKS.increment();
                float checkVal = result;
                if (PLANT && n == 1L) checkVal += 1.0f;
                float ref = vanilla.call(noise, qx, qz);
                // Raw bit comparison, so -0.0 vs 0.0 or NaN with a different payload also counts
                // as a mismatch.
                if (Float.floatToRawIntBits(checkVal) != Float.floatToRawIntBits(ref)) {
                    MISMATCHES.increment();
                    // One mismatch turns the cache off for all threads from then on; the vanilla
                    // value is returned for this call.
                    off = true;
                    EvteTecOptimization.LOGGER.error(
                        "[Structure OMG end_island_cache] MISMATCH at ({}, {}): fast={} ref={} -> switched OFF",
                        qx, qz, checkVal, ref);
                    return ref;
                }
            }
            return result;
        } catch (Throwable t) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                "[Structure OMG end_island_cache] error -> fail-open OFF: {}", t.toString());
            return vanilla.call(noise, qx, qz);
        }
    }

    /**
     * Per-grid state cached version of the End island height computation.
     * Scans a 25x25 grid (-12..12) and uses the direct-mapped 64x64 cache for noise calls.
     */
    private static float computeWithGridCache(Cache c, SimplexNoise noise, int qx, int qz) {
        // Java division and remainder truncate toward zero, so qx = -3 gives sx = -1 and rx = -1,
        // which is the split the offsets below rely on.
        int sx = (qx / 2);
        int sz = (qz / 2);
        int rx = (qx % 2);
        int rz = (qz % 2);
        float h = Mth.clamp(100.0f - Mth.sqrt((float) (qx * qx + qz * qz)) * 8.0f, -100.0f, 80.0f);

        final byte[] gState = c.gState;
        final int[] gxs = c.gx;
        final int[] gzs = c.gz;
        int gh = 0;

        for (int dx = -12; dx <= 12; ++dx) {
            int igx = sx + dx;
            long gx = igx;
            long gx2 = gx * gx;
            // Grid slot uses the low 6 bits of each cell coordinate, for example cell (65, 2)
            // shares slot 65 & 63 | 2 << 6 = 129 with (1, 2).
            int gxIdx = (igx & 63);
            for (int dz = -12; dz <= 12; ++dz) {
                int igz = sz + dz;
                long gz = igz;
                long ss = gx2 + gz * gz;
                // Only cells more than 64 units from the origin (squared distance above 4096) are
                // examined; nearer cells never touch the noise or the cache.
                if (ss > 4096L) {
                    int gSlot = gxIdx | ((igz & 63) << 6);
                    boolean isIsland;
                    byte st = gState[gSlot];
                    // State 0 marks an empty slot, so a fresh slot with stored coordinates 0,0 is
                    // never mistaken for cell (0, 0).
                    if (st != 0 && gxs[gSlot] == igx && gzs[gSlot] == igz) {
                        isIsland = st == 2;
                        gh++;
                    } else {
                        float noiseVal = noise.get(gx, gz);
                        isIsland = noiseVal < -0.9f;
                        gxs[gSlot] = igx;
                        gzs[gSlot] = igz;
                        gState[gSlot] = (byte) (isIsland ? 2 : 1);
                    }

                    if (isIsland) {
                        // Weight is always in [9, 22): the weighted sum modulo 13 lies in [0, 13),
                        // then 9 is added.
                        float weight = (Mth.abs((float) gx) * 3439.0f
                            + Mth.abs((float) gz) * 147.0f)
                            % 13.0f + 9.0f;
                        float ox = (float) (rx - dx * 2);
                        float oz = (float) (rz - dz * 2);
                        float val = 100.0f - Mth.sqrt(ox * ox + oz * oz) * weight;
                        // The clamp keeps each candidate within [-100, 80]; h starts at the central
                        // island height, which is the result when no island cell is in range.
                        val = Mth.clamp(val, -100.0f, 80.0f);
                        h = Math.max(h, val);
                    }
                }
            }
        }
        // throttled grid-hit count (no atomic in hot loop)
        if (gh > 0) {
            c.localGridHits += gh;
            // rare flush
            if (c.localGridHits >= 4096) {
                GRID_HITS.add(c.localGridHits);
                c.localGridHits = 0;
            }
        }
        return h;
    }
}
