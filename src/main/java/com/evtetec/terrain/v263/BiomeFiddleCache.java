package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.util.LinearCongruentialGenerator;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * A per-thread cache of the corner offsets used when picking the biome at a
 * block position: the 8 surrounding quart corners are hashed from the seed and
 * their coordinates, and the corner with the smallest offset distance wins.
 *
 * <p>The first 20,000 calls of every thread are compared against the game's
 * answer, after that one call in 1,024. Any difference switches the cache off
 * for the rest of the run, is logged, and the game's answer is returned.
 * Canary: {@code -Dstructure_omg_optimization.terrain.plant=fiddle} picks the
 * second-best corner after the 5,000th call of a thread.
 */
public final class BiomeFiddleCache {
    private BiomeFiddleCache() {
    }

    /**
     * These limits count each thread's own calls.
     */
    private static final long CHECK_FIRST = 20_000L;
    private static final long CHECK_EVERY = 1024L;
    private static final boolean PLANT = "fiddle".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    /** Cache slots per thread. */
    private static final int SLOTS = 64;

    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static volatile boolean off;

    private static final class State {
        final long[] seed = new long[SLOTS];
        final int[] qx = new int[SLOTS];
        final int[] qy = new int[SLOTS];
        final int[] qz = new int[SLOTS];
        final boolean[] used = new boolean[SLOTS];
        final double[] offX = new double[SLOTS];
        final double[] offY = new double[SLOTS];
        final double[] offZ = new double[SLOTS];
        long calls;
        long hits;
    }

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    public static boolean usable() {
        return !off;
    }

    /** Maps a corner hash to an offset in [-0.45, 0.45). */
    private static double fiddle(long s) {
        // floorMod yields 0..1023. Dividing by 1024 and subtracting 0.5 gives [-0.5, 0.499];
        // multiplying by 0.9 gives [-0.45, 0.449].
        return (Math.floorMod(s >> 24, 1024) / 1024.0 - 0.5) * 0.9;
    }

    /**
     * The squared distance to one corner with its offsets added. The offsets are
     * taken from the slot when it holds the same seed and corner, otherwise they
     * are computed and stored.
     */
    private static double distance(State st, long seed, int qx, int qy, int qz,
            double dx, double dy, double dz) {
        // SLOTS is a power of two, so the mask picks a slot. Each slot holds one corner, and a
        // colliding corner overwrites it.
        int slot = (qx * 73_856_093 ^ qy * 19_349_663 ^ qz * 83_492_791) & (SLOTS - 1);
        double offX;
        double offY;
        double offZ;
        // The seed is part of the key, so a different seed never reuses stored offsets.
        if (st.used[slot] && st.seed[slot] == seed
                && st.qx[slot] == qx && st.qy[slot] == qy && st.qz[slot] == qz) {
            offX = st.offX[slot];
            offY = st.offY[slot];
            offZ = st.offZ[slot];
            st.hits++;
        } else {
            // Hash the corner from the seed and its quart coordinates.
            long v = seed;
            v = LinearCongruentialGenerator.next(v, qx);
            v = LinearCongruentialGenerator.next(v, qy);
            v = LinearCongruentialGenerator.next(v, qz);
            v = LinearCongruentialGenerator.next(v, qx);
            v = LinearCongruentialGenerator.next(v, qy);
            v = LinearCongruentialGenerator.next(v, qz);
            offX = fiddle(v);
            v = LinearCongruentialGenerator.next(v, seed);
            offY = fiddle(v);
            v = LinearCongruentialGenerator.next(v, seed);
            offZ = fiddle(v);
            st.used[slot] = true;
            st.seed[slot] = seed;
            st.qx[slot] = qx;
            st.qy[slot] = qy;
            st.qz[slot] = qz;
            st.offX[slot] = offX;
            st.offY[slot] = offY;
            st.offZ[slot] = offZ;
        }
        double rz = dz + offZ;
        double ry = dy + offY;
        double rx = dx + offX;
        return rz * rz + ry * ry + rx * rx;
    }

    public static Holder<Biome> getBiome(BiomeManager manager, long seed, int x, int y, int z,
            Supplier<Holder<Biome>> game) {
        State st = STATE.get();
        long n = ++st.calls;

        // Positions are shifted by 2 before splitting into a quart and a fraction. For example, x
        // 5 gives xFrom 3, cx 0 and fx 0.75.
        final int xFrom = x - 2;
        final int yFrom = y - 2;
        final int zFrom = z - 2;
        final int cx = xFrom >> 2;
        final int cy = yFrom >> 2;
        final int cz = zFrom >> 2;
        final double fx = (xFrom & 3) / 4.0;
        final double fy = (yFrom & 3) / 4.0;
        final double fz = (zFrom & 3) / 4.0;

        int best = 0;
        double bestV = Double.POSITIVE_INFINITY;
        int second = 0;
        double secondV = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            // Bits 4, 2 and 1 of i select x, y and z. A clear bit means the lower corner with a
            // positive distance.
            boolean x1 = (i & 4) == 0;
            boolean y1 = (i & 2) == 0;
            boolean z1 = (i & 1) == 0;
            int qx = x1 ? cx : cx + 1;
            int qy = y1 ? cy : cy + 1;
            int qz = z1 ? cz : cz + 1;
            double dx = x1 ? fx : fx - 1;
            double dy = y1 ? fy : fy - 1;
            double dz = z1 ? fz : fz - 1;
            // Strict comparisons: of equal distances the first corner wins.
            double v = distance(st, seed, qx, qy, qz, dx, dy, dz);
            // The runner-up is tracked only for the canary.
            if (bestV > v) {
                second = best;
                secondV = bestV;
                best = i;
                bestV = v;
            } else if (secondV > v) {
                second = i;
                secondV = v;
            }
        }
        if (PLANT && n > 5_000) {
            best = second;
        }

        Holder<Biome> answer = manager.getNoiseBiomeAtQuart(
                (best & 4) == 0 ? cx : cx + 1,
                (best & 2) == 0 ? cy : cy + 1,
                (best & 1) == 0 ? cz : cz + 1);

        // Counters are flushed every 4,096 calls per thread, so CALLS and HITS lag behind the true
        // numbers by up to 4,095 per thread.
        if ((n & 0xFFFL) == 0) {
            CALLS.add(4096);
            HITS.add(st.hits);
            st.hits = 0;
        }

        // After the first 20,000 calls, every 1,024th call is checked.
        if (n <= CHECK_FIRST || n % CHECK_EVERY == 0) {
            CHECKED.increment();
            Holder<Biome> reference = game.get();
            // Holders are compared by identity.
            if (reference != answer) {
                MISMATCHES.increment();
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "TerrainOpt: the cached-fiddle biome at {} {} {} differs from the game's " +
                                "({} vs {}); the cache is switched OFF for this run, the game's " +
                                "answer is used",
                        x, y, z, answer, reference);
                return reference;
            }
        }
        return answer;
    }
}
