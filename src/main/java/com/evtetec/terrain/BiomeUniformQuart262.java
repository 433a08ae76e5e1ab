package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * Terrain flag {@code biome_uniform_quart}: when all eight quart corners of a block's cell share one
 * biome holder, that holder is returned without the per-block lookup. Corner and cell results are
 * memoised in a per-thread scratch; results are cross-checked on a sampled schedule and any mismatch
 * switches the flag off for the run.
 */
public final class BiomeUniformQuart262 {
    private static final String P = "structure_omg_optimization.terrain.";
    public static final boolean ENABLED = Boolean.getBoolean(P + "biome_uniform_quart");
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "biome_uniform_quart.check_all");
    // Debug: the first verify reports a null fast holder, so the check must catch it.
    private static final boolean PLANT = "biome_uniform_quart".equals(System.getProperty(P + "plant"));
    private static final long CHECK_FIRST = RefereeDiet.first(2000L, 400L);
    private static final long CHECK_MASK = RefereeDiet.every(4096L, 16384L) - 1L;

    public static final LongAdder UNIFORM_HITS = new LongAdder();
    public static final LongAdder MIXED_FALLBACKS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong ID_GEN = new AtomicLong(1);
    private static volatile boolean off;

    private BiomeUniformQuart262() {}

    /**
     * Ids start at 1, so a fresh scratch's managerId of 0 never matches and forces a bind on first
     * use.
     */
    public static long nextId() { return ID_GEN.getAndIncrement(); }

    public static boolean usable() { return ENABLED && !off; }

    /** Per-thread scratch, re-bound to `managerId`; `gen` is bumped on each rebind (one epoch each). */
    public static final class Scratch {
        // Identity-check the bound scratch: it may be handed in from a different thread.
        public final Thread thread = Thread.currentThread();
        public long managerId;
        /**
         * Starts at 1 so the zeroed qGen/cGen arrays never match a live epoch.
         */
        public int gen = 1;
        final int[] qGen = new int[256];
        final int[] qx = new int[256], qy = new int[256], qz = new int[256];
        final Object[] qUniform = new Object[256];   // holder if the cell is uniform, else null
        final int[] cGen = new int[512];
        final int[] cx = new int[512], cy = new int[512], cz = new int[512];
        final Object[] cVal = new Object[512];
        int localHits, localMixed;
        long localChecks;

        void bind(long id) {
            managerId = id;
            int g = ++gen;
            // When gen wraps to 0, every stamp is cleared and gen restarts at 1, so a stale stamp
            // from an earlier cycle can never match.
            if (g == 0) { Arrays.fill(qGen, 0); Arrays.fill(cGen, 0); Arrays.fill(qUniform, null); Arrays.fill(cVal, null); gen = 1; }
        }
    }

    private static final ThreadLocal<Scratch> TL = ThreadLocal.withInitial(Scratch::new);

    /** Returns the bound scratch if it belongs to this thread, else this thread's own; rebinds it when the manager id changes. */
    public static Scratch scratchFor(Scratch bound, long managerId) {
        Scratch s = bound;
        // A scratch bound on another thread is not used here; its arrays are unsynchronised.
        if (s == null || s.thread != Thread.currentThread()) s = TL.get();
        // Rebinding bumps gen, which invalidates every corner and cell entry from the previous
        // manager without clearing arrays.
        if (s.managerId != managerId) s.bind(managerId);
        return s;
    }

    /** Quart corner biome (memoised within the current epoch). */
    private static Holder<Biome> corner(Scratch s, int gen, BiomeManager.NoiseBiomeSource src, int x, int y, int z) {
        // 512 corner slots from 3 low bits per axis; stored coordinates are compared, so aliasing
        // corners only evict.
        int slot = (x & 7) | ((z & 7) << 3) | ((y & 7) << 6);
        if (s.cGen[slot] == gen && s.cx[slot] == x && s.cy[slot] == y && s.cz[slot] == z) {
            @SuppressWarnings("unchecked") Holder<Biome> h = (Holder<Biome>) s.cVal[slot]; return h;
        }
        Holder<Biome> h = src.getNoiseBiome(x, y, z);
        s.cx[slot] = x; s.cy[slot] = y; s.cz[slot] = z; s.cVal[slot] = h; s.cGen[slot] = gen;
        return h;
    }

    /** Uniform holder for the block's quart cell, or null if its corners differ (or the first corner is null). */
    public static Holder<Biome> tryUniform(Scratch s, BiomeManager.NoiseBiomeSource src, int x, int y, int z) {
        // Quart coordinates of the cell's low corner: block y=5 gives (5-2)>>2 = 0, y=6 gives 1;
        // the arithmetic shift floors negatives, so y=1 gives -1.
        int qx = (x - 2) >> 2, qy = (y - 2) >> 2, qz = (z - 2) >> 2;
        int gen = s.gen;
        // 256 slots: 2 bits of qx and qz, 4 bits of qy; the stored qx/qy/qz are compared on
        // lookup, so colliding cells only overwrite each other.
        int slot = (qx & 3) | ((qz & 3) << 2) | ((qy & 15) << 4);
        if (s.qGen[slot] == gen && s.qx[slot] == qx && s.qy[slot] == qy && s.qz[slot] == qz) {
            // LongAdder updates are batched per 1024 local counts; a tail under 1024 is not published.
            Object u = s.qUniform[slot]; if (u != null) { if ((++s.localHits & 1023) == 0) UNIFORM_HITS.add(1024); @SuppressWarnings("unchecked") Holder<Biome> r = (Holder<Biome>) u; return r;}
            if ((++s.localMixed & 1023) == 0) MIXED_FALLBACKS.add(1024); return null;
        }
        Holder<Biome> b0 = corner(s, gen, src, qx, qy, qz);
        Holder<Biome> uniform = null;
        // Holders are compared by identity; a null first corner makes the cell count as mixed, so
        // null is never cached as uniform.
        if (b0 != null
                && corner(s, gen, src, qx, qy, qz + 1) == b0 && corner(s, gen, src, qx, qy + 1, qz) == b0
                && corner(s, gen, src, qx, qy + 1, qz + 1) == b0 && corner(s, gen, src, qx + 1, qy, qz) == b0
                && corner(s, gen, src, qx + 1, qy, qz + 1) == b0 && corner(s, gen, src, qx + 1, qy + 1, qz) == b0
                && corner(s, gen, src, qx + 1, qy + 1, qz + 1) == b0) {
            uniform = b0;
        }
        // Mixed cells are memoised too (qUniform null), so a repeat lookup returns null without
        // re-reading corners.
        s.qx[slot] = qx; s.qy[slot] = qy; s.qz[slot] = qz; s.qUniform[slot] = uniform; s.qGen[slot] = gen;
        if (uniform != null) { if ((++s.localHits & 1023) == 0) UNIFORM_HITS.add(1024); } else { if ((++s.localMixed & 1023) == 0) MIXED_FALLBACKS.add(1024); }
        return uniform;
    }

    /** Verify cadence: the first CHECK_FIRST calls always, then once every CHECK_MASK + 1 calls (CHECK_ALL checks every call). */
    public static boolean needsCheck(Scratch s) {
        // Counted per thread, so each thread gets its own CHECK_FIRST calls before the sampled
        // cadence.
        long n = ++s.localChecks;
        // CHECK_MASK + 1 must be a power of two for the mask test to fire once per that many
        // calls.
        return CHECK_ALL || n <= CHECK_FIRST || (n & CHECK_MASK) == 0L;
    }

    /** Cross-check the uniform holder against the reference; mismatch -> terminal auto-off -> reference returned. */
    public static Holder<Biome> verify(Holder<Biome> fast, Holder<Biome> ref, int x, int y, int z) {
        CHECKS.increment();
        // CHECKS.sum() is global, so the planted null applies only to whichever call first reaches
        // a count of 1.
        Holder<Biome> checked = (PLANT && CHECKS.sum() == 1L) ? null : fast;
        // Identity first, then equals; a null fast holder differs from any non-null reference.
        if (checked != ref && (checked == null || !checked.equals(ref))) {
            // off is never cleared, so one mismatch disables the flag until restart.
            MISMATCHES.increment(); off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG biome_uniform_quart 26.2] MISMATCH at ({},{},{}): fast={} ref={} -> switched OFF", x, y, z, checked, ref);
            return ref;
        }
        return fast;
    }

    public static void failOpen(Throwable t) {
        // Same terminal switch as a mismatch; callers then use the per-block lookup.
        off = true;
        EvteTecOptimization.LOGGER.error("[Structure OMG biome_uniform_quart 26.2] error -> fail-open OFF: {}", t.toString());
    }
}
