package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;

/**
 * biome_uniform_quart: returns the shared biome {@link Holder} when all 8 corners
 * of a quart cell resolve to the same object ({@code ==}), so the caller can skip
 * the full lookup; otherwise returns {@code null} and the caller falls back.
 *
 * <p>Results are cross-checked against the vanilla value for the first calls and
 * then on a sampled stride. A mismatch or an error switches the optimization off
 * for the rest of the process.
 */
public final class BiomeUniformQuart263 {

    private static final String P = "structure_omg_optimization.terrain.";
    public static final boolean ENABLED = Boolean.getBoolean(P + "biome_uniform_quart");
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "biome_uniform_quart.check_all");
    private static final boolean PLANT = "biome_uniform_quart".equals(
            System.getProperty(P + "plant"));
    private static final long CHECK_FIRST = com.evtetec.opt.RefereeDiet.first(2000L, 400L);
    private static final long CHECK_MASK = com.evtetec.opt.RefereeDiet
            .every(4096L, 16384L) - 1L;

    public static final LongAdder UNIFORM_HITS = new LongAdder();
    public static final LongAdder MIXED_FALLBACKS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong ID_GEN = new AtomicLong(1L);
    private static volatile boolean off;

    private BiomeUniformQuart263() { }

    public static long nextId() { return ID_GEN.getAndIncrement(); }
    public static boolean usable() { return ENABLED && !off; }

    public static final class Scratch {
        public final Thread thread = Thread.currentThread();
        public long managerId;
        public int gen = 1;
        // Quart-cell uniformity cache: 256 slots (4×4 in qx,qz × 16 in qy).
        final int[] qGen = new int[256];
        final int[] qx = new int[256], qy = new int[256], qz = new int[256];
        final Object[] qUniform = new Object[256]; // the uniform corner Holder, or null
        // Corner cache: 512 slots.
        final int[] cGen = new int[512];
        final int[] cx = new int[512], cy = new int[512], cz = new int[512];
        final Object[] cVal = new Object[512];
        // Deferred stat counters (flushed every 1024 events).
        int localHits, localMixed; long localChecks;

        void bind(long id) {
            // The bound manager changed: start a new generation.
            managerId = id;
            int g = ++gen;
            // After ++gen overflows to 0, old slots could carry any earlier generation, so they
            // are all cleared and counting resumes at 1, which never matches a zeroed slot.
            if (g == 0) { // generation counter wrapped: clear all slots before reusing generation 1.
                Arrays.fill(qGen, 0); Arrays.fill(cGen, 0);
                Arrays.fill(qUniform, null); Arrays.fill(cVal, null);
                gen = 1;
            }
        }
    }

    public static Scratch scratchFor(Scratch bound, long managerId) {
        Scratch s = bound;
        // A Scratch bound on another thread is never shared; the current thread's own instance is
        // used, so the per-slot arrays stay single-threaded.
        if (s == null || s.thread != Thread.currentThread()) s = TL.get();
        // Switching manager ids bumps the generation, so corners and verdicts cached for another
        // manager are never returned.
        if (s.managerId != managerId) s.bind(managerId);
        return s;
    }

    private static final ThreadLocal<Scratch> TL = ThreadLocal.withInitial(Scratch::new);

    /**
     * Cached quart corner lookup. Bumping {@link Scratch#gen} invalidates every
     * slot at once. Keyed by coordinates only; the source is taken to be fixed
     * for a given manager generation.
     */
    private static Holder<Biome> corner(Scratch s, int gen,
                                        BiomeResolver src, int x, int y, int z) {
        // Three low bits per axis give 512 direct-mapped slots; the stored coordinates settle
        // collisions, e.g. (8,0,0) and (0,0,0) share slot 0.
        int slot = ((x & 7) | ((z & 7) << 3) | ((y & 7) << 6));
        // The generation check comes first, so entries from an earlier bind or from the cleared
        // state (gen 0) count as misses.
        if (s.cGen[slot] == gen && s.cx[slot] == x && s.cy[slot] == y && s.cz[slot] == z) {
            return (Holder<Biome>) s.cVal[slot];
        }
        Holder<Biome> h = src.getNoiseBiome(x, y, z);
        s.cx[slot] = x; s.cy[slot] = y; s.cz[slot] = z;
        s.cVal[slot] = h; s.cGen[slot] = gen;
        return h;
    }

    /**
     * Returns the biome holder shared by all 8 corners {@code (qx + ex, qy + ey, qz + ez)},
     * {@code ex, ey, ez ∈ {0, 1}}, of the quart cell containing {@code (x − 2, y − 2, z − 2)},
     * or {@code null} if any corner differs (caller must fall back to the full lookup).
     *
     * <p>The verdict for each quart cell is cached per thread, so the 8 corner lookups run
     * once per cell; the corner cache also reuses corners shared by neighbouring cells.
     */
    public static Holder<Biome> tryUniform(Scratch s, BiomeResolver src, int x, int y, int z) {
        // Arithmetic shift floors for negatives: x = 1 gives (1 - 2) >> 2 = -1, not 0.
        int qx = (x - 2) >> 2, qy = (y - 2) >> 2, qz = (z - 2) >> 2;
        int gen = s.gen;
        // Four bits of qx and qz and four of qy make 256 slots; a mixed verdict is stored as null
        // and, with matching gen and coordinates, counts as a known-mixed hit.
        int qslot = (qx & 3) | ((qz & 3) << 2) | ((qy & 15) << 4); // 256 slots (4×4×16 cells)
        if (s.qGen[qslot] == gen && s.qx[qslot] == qx && s.qy[qslot] == qy && s.qz[qslot] == qz) {
            Object cached = s.qUniform[qslot];
            // Hits are counted in a thread-local int and added to the shared LongAdder in batches
            // of 1024, so the global totals lag by up to 1023 per thread.
            if (cached != null) { if ((++s.localHits & 1023) == 0) UNIFORM_HITS.add(1024); return (Holder<Biome>) cached; }
            if ((++s.localMixed & 1023) == 0) MIXED_FALLBACKS.add(1024);
            return null; // Known mixed cell.
        }
        Holder<Biome> b0 = corner(s, gen, src, qx, qy, qz);
        Holder<Biome> uniform = null;
        // A null first corner is never reported as uniform; the remaining corners are compared by
        // identity, so equal but distinct holders make the cell mixed.
        if (b0 != null
                && corner(s, gen, src, qx, qy, qz + 1) == b0
                && corner(s, gen, src, qx, qy + 1, qz) == b0
                && corner(s, gen, src, qx, qy + 1, qz + 1) == b0
                && corner(s, gen, src, qx + 1, qy, qz) == b0
                && corner(s, gen, src, qx + 1, qy, qz + 1) == b0
                && corner(s, gen, src, qx + 1, qy + 1, qz) == b0
                && corner(s, gen, src, qx + 1, qy + 1, qz + 1) == b0) {
            uniform = b0;
        }
        s.qx[qslot] = qx; s.qy[qslot] = qy; s.qz[qslot] = qz;
        s.qUniform[qslot] = uniform; s.qGen[qslot] = gen;
        if (uniform != null) {
            if ((++s.localHits & 1023) == 0) UNIFORM_HITS.add(1024);
        } else {
            if ((++s.localMixed & 1023) == 0) MIXED_FALLBACKS.add(1024);
        }
        return uniform;
    }

    /** Returns true when this call should be cross-checked against vanilla. */
    public static boolean needsCheck(Scratch s) {
        long n = ++s.localChecks;
        // Every call checks while CHECK_ALL is set, then the first CHECK_FIRST calls per thread,
        // then calls whose count has the CHECK_MASK bits all zero.
        return CHECK_ALL || n <= CHECK_FIRST || (n & CHECK_MASK) == 0L;
    }

    /**
     * Records the check, plants a synthetic mismatch when {@link #PLANT} is
     * armed, and switches off on disagreement. Returns the vanilla reference
     * if the fast path disagreed, the fast value otherwise.
     */
    public static Holder<Biome> verify(Holder<Biome> fast, Holder<Biome> ref,
                                        int x, int y, int z) {
        CHECKS.increment();
        // The planted fault replaces only the very first global check with null, so the mismatch
        // path runs once.
        Holder<Biome> checked = (PLANT && CHECKS.sum() == 1L) ? null : fast;
        // The identity test catches the common same-object case before the equals call; a null
        // fast value against a non-null ref counts as a mismatch.
        if (checked != ref && (checked == null || !checked.equals(ref))) {
            MISMATCHES.increment();
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG biome_uniform_quart 26.3] MISMATCH at ({},{},{}): fast={} ref={} -> switched OFF",
                    x, y, z, checked, ref);
            // The reference is returned so the caller still gets the right biome on the call that
            // switches the optimization off.
            return ref;
        }
        return fast;
    }

    /** Fail-open: switches the optimization off after an error in the optimized path. */
    public static void failOpen(Throwable t) {
        off = true;
        EvteTecOptimization.LOGGER.error(
                "[Structure OMG biome_uniform_quart 26.3] error -> fail-open OFF: {}", t.toString());
    }
}
