/*
 * Answers the WORLD_SURFACE_WG and OCEAN_FLOOR_WG heights of a column from one walk instead of
 * two, switched on by system properties. A Scan is used as the walk's stop predicate: it counts
 * calls and records the call at which each of two predicates first matched, and heights() turns
 * those call numbers plus the walk's result into both heights. Callers take a column number from
 * seq(); for the early columns, or for every column with check_all, verify() asks them to compare
 * against the game's two walks through check(). Any mismatch, or any failure reported through
 * fail(), sets off, after which usable() refuses both types.
 */
package com.evtetec.heightmap;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HeightPair {
    private static final String P = "structure_omg_optimization.";
    public static final boolean ENABLED = Boolean.getBoolean(P + "heights.pair");
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "heights.pair.check_all");
    /**
     * When the plant property equals "height_pair", planted() returns otherHeight + 1 for column
     * 300; otherwise it returns otherHeight unchanged.
     */
    private static final boolean PLANT = "height_pair".equals(System.getProperty(P + "plant", ""));
    private static final long VERIFY_FIRST = RefereeDiet.first(2000L, 150L);

    private HeightPair() {}

    /**
     * off is only ever set to true, so once switched off the pair walk stays off for the rest of
     * the run.
     */
    private static volatile boolean off;

    public static boolean usable(Heightmap.Types type) {
        return !off
            && (type == Heightmap.Types.WORLD_SURFACE_WG
                || type == Heightmap.Types.OCEAN_FLOOR_WG);
    }

    /**
     * Any type other than WORLD_SURFACE_WG maps to WORLD_SURFACE_WG.
     */
    public static Heightmap.Types other(Heightmap.Types type) {
        return type == Heightmap.Types.WORLD_SURFACE_WG
            ? Heightmap.Types.OCEAN_FLOOR_WG
            : Heightmap.Types.WORLD_SURFACE_WG;
    }

    /** Walks once for two predicates, remembering the call index at which each first matched. */
    public static final class Scan implements Predicate<BlockState> {
        private final Predicate<BlockState> firstPredicate;
        private final Predicate<BlockState> secondPredicate;
        /**
         * n counts test calls; nA and nB stay -1 until their predicate first matches, then hold
         * that call's number.
         */
        public int n;
        public int nA = -1;
        public int nB = -1;

        public Scan(Predicate<BlockState> firstPredicate, Predicate<BlockState> secondPredicate) {
            this.firstPredicate = firstPredicate;
            this.secondPredicate = secondPredicate;
        }

        /**
         * The copy shares both predicates but starts with zeroed counters, so it can run its own
         * walk.
         */
        public Scan freshCopy() {
            return new Scan(firstPredicate, secondPredicate);
        }

        public void reset() {
            n = 0;
            nA = -1;
            nB = -1;
        }

        public void copyFrom(Scan other) {
            n = other.n;
            nA = other.nA;
            nB = other.nB;
        }

        @Override
        public boolean test(BlockState state) {
            int call = ++n;
            if (nA < 0 && firstPredicate.test(state)) nA = call;
            if (nB < 0 && secondPredicate.test(state)) nB = call;
            // The walk is told to stop only once both predicates have matched, so it ends at the
            // lower of the two surfaces.
            return nA >= 0 && nB >= 0;
        }
    }

    public static int[] heights(Scan scan, OptionalInt result, int minY) {
        if (result.isPresent()) {
            int r = result.getAsInt();
            // Each call after a match counts as one block, so a match at call nA lies n - nA
            // blocks above r; for r = 64, n = 10 and nA = 3, nB = 10 this gives {71, 64}.
            return new int[] {r + (scan.n - scan.nA), r + (scan.n - scan.nB)};
        }
        // No result and no match means neither surface was found, so both heights are minY; a
        // single match without a result returns null and is counted as a fallback.
        if (scan.nA < 0 && scan.nB < 0) return new int[] {minY, minY};
        FALLBACKS.increment();
        return null;
    }

    private static final AtomicLong SEQ = new AtomicLong();
    public static final LongAdder PAIRS = new LongAdder();
    public static final LongAdder FALLBACKS = new LongAdder();
    public static final LongAdder VERIFIED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    public static long seq() {
        long n = SEQ.incrementAndGet();
        // Logs on the first column and then on every 1000th.
        if (n == 1 || n % 1000 == 0) {
            EvteTecOptimization.LOGGER.info(
                "[Structure OMG heights] pair: {} columns answered for both types by one walk, {} compared with the game's two walks, {} differences, {} columns left to the game",
                n, VERIFIED.sum(), MISMATCHES.sum(), FALLBACKS.sum());
        }
        return n;
    }

    public static boolean verify(long seq) {
        return CHECK_ALL || seq <= VERIFY_FIRST;
    }

    public static int planted(long seq, int otherHeight) {
        return PLANT && seq == 300 ? otherHeight + 1 : otherHeight;
    }

    public static boolean check(
        int derivedA,
        int gameA,
        int derivedB,
        int gameB,
        long seq,
        int x,
        int z) {
        long n = VERIFIED.sum() + 1;
        VERIFIED.increment();
        if (derivedA == gameA && derivedB == gameB) return true;
        MISMATCHES.increment();
        // The first mismatch disables the pair walk for all later columns.
        off = true;
        EvteTecOptimization.LOGGER.error(
            "[Structure OMG heights] the pair walk answered {}/{} at {},{} where the game's two walks answer {}/{} (column {}); the pair option is switched OFF for this run",
            derivedA, derivedB, x, z, gameA, gameB, seq);
        return false;
    }

    public static void fail(Throwable t) {
        // Only the first failure is logged; later ones find off already set.
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                "[Structure OMG heights] the pair walk failed ({}); the game's own walk is used from now on",
                t.toString());
        }
    }
}
