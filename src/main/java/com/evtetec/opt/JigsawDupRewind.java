package com.evtetec.opt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Jigsaw duplicate-element RNG rewind.
 *
 * <p>When the same single pool element comes up again within one candidate list, its
 * rotation loop is skipped: instead of running it, the random draws that loop would make
 * (the rotation shuffle, then the element's own {@code nextInt(bound)} draws once per
 * rotation) are replayed, and an empty rotation list is returned.
 *
 * <p>The bounds an element draws are recorded once per element with a logging
 * {@link RandomSource}; an element that draws anything other than {@code nextInt} with a
 * positive bound is never rewound. Replays are checked against the game's own draws on a
 * sample, and any disagreement or error switches the rewind off for the rest of the run.
 */
public final class JigsawDupRewind {

    private static final String P = "structure_omg_optimization.structure.jigsaw_dup_rewind";
    /**
     * Off unless the system property is set to true when the JVM starts.
     */
    public static final boolean ENABLED = Boolean.getBoolean(P);
    /** Check every repeat instead of a sample. */
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + ".check_all");
    /** Test only: plants a fault in the checking replay so the check can be shown to catch it. */
    private static final boolean PLANT = "jigsaw_dup_rewind".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    /** The first repeats are always checked, then every CHECK_EVERY-th. */
    private static final long CHECK_FIRST = RefereeDiet.first(300, 100);
    private static final long CHECK_EVERY = RefereeDiet.every(1L << 10, 1L << 12);

    private JigsawDupRewind() {}

    public static final LongAdder CANDIDATES = new LongAdder();   // supported single pieces seen
    public static final LongAdder DUPS = new LongAdder();         // of which already in this list
    public static final LongAdder REWOUND = new LongAdder();      // pieces replayed instead of run
    public static final LongAdder FALLBACK = new LongAdder();     // repeats run vanilla
    public static final LongAdder CHECKED = new LongAdder();      // replays checked against vanilla
    public static final LongAdder FAIL_CHECKED = new LongAdder(); // fail paths watched too
    public static final LongAdder MISMATCHES = new LongAdder();   // failed checks
    public static final LongAdder NEXT_INTS = new LongAdder();    // nextInt calls consumed on the replay path

    /**
     * Shared by all placers; it counts repeats, so each sampled check and each check seed gets a
     * distinct sequence number.
     */
    private static final AtomicLong SEQ = new AtomicLong();
    /** Cached marker for an element whose recorded draws cannot be replayed, so its later
     *  repeats run vanilla without recording again. */
    private static final int[] BAD = {-1};
    /**
     * Once set it is never cleared, so every repeat afterwards takes the vanilla path.
     */
    private static volatile boolean off;

    private static boolean supported(Object c) {
        Class<?> k = c.getClass();
        // Exact class match, so a subclass, which could draw differently, is never rewound.
        return k == SinglePoolElement.class || k == LegacySinglePoolElement.class;
    }

    /** Diagnostic: busy-wait this many nanoseconds after each rewind. */
    private static final long burnNs = Long.getLong("structure_omg_optimization.diag.dup_burn_ns", 0L);

    /**
     * A RandomSource that records the bound of every {@code nextInt(bound)} and marks the log
     * bad on any other draw or a non-positive bound. Used once per element.
     */
    private static final class BoundLog implements RandomSource {
        private int[] bounds = new int[16];
        private int n;
        private boolean bad;

        @Override
        public int m_188503_(int bound) {
            // The bound is still logged so the count of draws stays right; the log is discarded as
            // a whole.
            if (bound <= 0) bad = true;   // nextInt(<=0) throws in vanilla; such a log is unusable
            if (n == bounds.length) bounds = Arrays.copyOf(bounds, n * 2);
            bounds[n++] = bound;
            // Every draw answers zero, so the recorded run of the element follows the zero path at
            // each branch.
            return 0;
        }

        int[] result() {
            return Arrays.copyOf(bounds, n);
        }

        @Override public RandomSource m_213769_() { bad = true; return this; }
        @Override public PositionalRandomFactory m_188582_() { bad = true; return null; }
        @Override public void m_188584_(long seed) { bad = true; }
        @Override public int m_188502_() { bad = true; return 0; }
        @Override public long m_188505_() { bad = true; return 0L; }
        @Override public boolean m_188499_() { bad = true; return false; }
        @Override public float m_188501_() { bad = true; return 0f; }
        @Override public double m_188500_() { bad = true; return 0d; }
        @Override public double m_188583_() { bad = true; return 0d; }
    }

    /** Replays the rotation shuffle's three draws and then the recorded bounds once per
     *  rotation. With {@code plant} the last bound of the fourth round is left out. */
    private static void replay(RandomSource random, int[] steps, boolean plant) {
        // The three draws the rotation shuffle makes for four rotations, bounds 4, 3 and 2, in
        // that order.
        random.m_188503_(4);
        random.m_188503_(3);
        random.m_188503_(2);
        for (int r = 0; r < 4; r++)
            for (int i = 0, len = plant && r == 3 && steps.length > 0 ? steps.length - 1 : steps.length; i < len; i++)
                random.m_188503_(steps[i]);
    }

    /** Per-placer state; elements are compared by identity. */
    public static final class State {
        private Object iter;
        private final ReferenceOpenHashSet<Object> seen = new ReferenceOpenHashSet<>();
        private final Reference2ObjectOpenHashMap<Object, int[]> steps = new Reference2ObjectOpenHashMap<>();
        private Object cur;                // repeat whose rotation list is about to be asked for
        private Object pendingCand;        // repeat that was let through to the vanilla fail path
        private int pendingSize;           //   — verified against pieces[pendingSize] on the next call

        /**
         * Must be called for every candidate before rotations, which reads the repeat this call
         * leaves in cur.
         */
        public void next(Iterator<?> iterator, Object c, List<?> pieces) {
            // A repeat let through last time is checked first, while the piece list still shows
            // what it placed.
            if (pendingCand != null)
                verifyPending(pieces);
            // A new iterator means a new candidate list, so elements seen in the previous list no
            // longer count as repeats.
            if (iterator != iter) {
                iter = iterator;
                seen.clear();
            }
            // Cleared on every call so a leftover repeat is never applied to the next candidate.
            cur = null;
            if (c == null || !supported(c)) return;
            CANDIDATES.increment();
            if (!seen.add(c)) {
                DUPS.increment();
                cur = c;
            }
        }

        /** A repeat that was allowed to take the vanilla path must not have placed a piece. */
        private void verifyPending(List<?> pieces) {
            Object cand = pendingCand;
            pendingCand = null;
            try {
                // A piece at index pendingSize whose element is the repeat means the vanilla run
                // did place something, so skipping such repeats would change the structure.
                if (pieces.size() > pendingSize
                        && pieces.get(pendingSize) instanceof PoolElementStructurePiece pe
                        && pe.m_209918_() == cand) {
                    MISMATCHES.increment();
                    off = true;
                    EvteTecOptimization.LOGGER.error("[Structure OMG jigsaw dup rewind] "
                            + "switched OFF for this run: a repeat of an element that had failed in the same "
                            + "list placed a piece");
                }
            } catch (RuntimeException ex) {
                off = true;
                EvteTecOptimization.LOGGER.error("[Structure OMG jigsaw dup rewind] "
                        + "switched OFF for this run: {}", ex.toString(), ex);
            }
        }

        /** Called in place of the rotation shuffle. For a repeat it replays the draws and returns
         *  an empty list; otherwise it runs the original. */
        public List<Rotation> rotations(RandomSource random, StructureTemplateManager mgr, List<?> pieces,
                                        Operation<List<Rotation>> original) {
            Object c = cur;
            // Not a repeat: the shuffle runs as normal.
            if (c == null) return original.call(random);
            cur = null;                    // consume so a nested call is not mistaken for a repeat
            if (off) {
                FALLBACK.increment();
                return original.call(random);
            }
            boolean checkFailToo = false;
            int[] st;
            try {
                // Recorded bounds are kept per element for the life of this State and reused
                // across lists.
                st = steps.get(c);
                if (st == null) {
                    BoundLog log = new BoundLog();
                    ((StructurePoolElement) c).m_213638_(mgr, BlockPos.f_121853_, Rotation.NONE, log);
                    st = log.bad ? BAD : log.result();
                    steps.put(c, st);
                    // A freshly recorded element is always checked once.
                    if (st != BAD && !consumptionEqual((StructurePoolElement) c, mgr, st, SEQ.incrementAndGet())) {
                        return mismatch("the replay of a repeat does not leave the random where the game leaves it", random, original);
                    }
                    if (st != BAD) CHECKED.increment();
                }
                if (st == BAD) {
                    FALLBACK.increment();
                    return original.call(random);
                }
                long k = SEQ.incrementAndGet();
                // CHECK_EVERY must be a power of two for this mask to pick every CHECK_EVERY-th
                // repeat.
                if (CHECK_ALL || k <= CHECK_FIRST || (k & (CHECK_EVERY - 1)) == 0) {
                    if (!consumptionEqual((StructurePoolElement) c, mgr, st, k)) {
                        return mismatch("the replay of a repeat does not leave the random where the game leaves it", random, original);
                    }
                    CHECKED.increment();
                    // One checked repeat in four also runs vanilla, to confirm it places nothing.
                    checkFailToo = CHECK_ALL || (k & 3) == 0;
                }
            } catch (RuntimeException | LinkageError ex) {
                off = true;
                EvteTecOptimization.LOGGER.error("[Structure OMG jigsaw dup rewind] switched OFF for this run: {}", ex.toString(), ex);
                FALLBACK.increment();
                return original.call(random);
            }
            // Only one repeat can be under watch at a time; while one is pending, later ones are
            // replayed.
            if (checkFailToo && pendingCand == null) {
                // Let vanilla run; the next call verifies that no piece was placed for it.
                pendingCand = c;
                pendingSize = pieces.size();
                FAIL_CHECKED.increment();
                return original.call(random);
            }
            replay(random, st, false);
            REWOUND.increment();
            if (burnNs > 0) {
                long until = System.nanoTime() + burnNs;
                while (System.nanoTime() < until) Thread.onSpinWait();
            }
            // Three shuffle draws plus the recorded bounds four times.
            NEXT_INTS.add(3 + 4L * st.length);
            // An empty rotation list makes the caller place nothing for this element.
            return Collections.emptyList();
        }

        /**
         * Runs the original as well, so the repeat that found the disagreement still gets vanilla
         * behaviour.
         */
        private List<Rotation> mismatch(String what, RandomSource random, Operation<List<Rotation>> original) {
            MISMATCHES.increment();
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG jigsaw dup rewind] switched OFF for this run: {}", what);
            return original.call(random);
        }
    }

    /**
     * Starts two randoms from the same seed, runs the real rotation loop on one and the replay
     * on the other, and requires the next draws to agree.
     */
    private static boolean consumptionEqual(StructurePoolElement c, StructureTemplateManager mgr, int[] st, long k) {
        // A different seed each call.
        long seed = k * 0x9E3779B97F4A7C15L ^ System.identityHashCode(c);
        RandomSource realRandom = new LegacyRandomSource(seed);
        RandomSource replayRandom = new LegacyRandomSource(seed);
        List<Rotation> rots = Rotation.m_221992_(realRandom);
        // This is the game's own rotation loop, so the check covers the element's draws under
        // every rotation, not just NONE.
        for (Rotation r : rots) c.m_213638_(mgr, BlockPos.f_121853_, r, realRandom);
        replay(replayRandom, st, PLANT);   // the plant has to be in the comparison or it is invisible to it
        // Two further draws, a long and an int, must match, so a replay that is even one draw
        // short or long shows up.
        return realRandom.m_188505_() == replayRandom.m_188505_()
                && realRandom.m_188503_(1_000_003) == replayRandom.m_188503_(1_000_003);
    }
}
