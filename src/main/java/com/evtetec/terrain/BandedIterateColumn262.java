package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.OptionalInt;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Switches, counters and referee for the banded column height finder. Sampled columns are
 * compared with the game's answer; a difference or a failure switches it off for the run.
 */
public final class BandedIterateColumn262 {
    private BandedIterateColumn262() {}

    private static final String P = "structure_omg_optimization.terrain.";

    public static final boolean ENABLED = Boolean.getBoolean(P + "banded_height262");
    public static final boolean CHECK_ALL = Boolean.getBoolean(P + "banded_height262.check_all");

    /**
     * The plant is active only when the shared plant property names this feature.
     */
    public static final boolean PLANT = "banded_height262".equals(System.getProperty(P + "plant"));

    /** Mask of the column hash that selects the sampled columns. */
    private static final long CHECK_MASK = RefereeDiet.every(128L, 1024L) - 1L;

    /** Vanilla air state. */
    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Per-thread flag marking a running height query. */
    public static final ThreadLocal<boolean[]> IN_HEIGHT_QUERY = ThreadLocal.withInitial(() -> new boolean[1]);

    public static final LongAdder BAND1_HITS = new LongAdder();
    public static final LongAdder BAND2_FALLBACKS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static volatile boolean off;

    public static boolean active() {
        return ENABLED && !off;
    }

    /**
     * Whether the column at x, z is compared with the game's answer: every column when checking
     * all or planting, otherwise a sample chosen by a hash of the coordinates.
     */
    public static boolean shouldCheck(int x, int z) {
        if (CHECK_ALL || PLANT) { return true; }
        // Coordinates are mixed by multiplication before the mask so that neighbouring columns are
        // not sampled in a regular grid.
        int h = (x * 0x9E3779B9) ^ (z * 0x85EBCA6B);
        h ^= h >>> 16;
        return (h & (int) CHECK_MASK) == 0;
    }

    /** Compares the fast answer with the game's; on a difference returns the game's and switches off. */
    public static OptionalInt verify(OptionalInt fast, OptionalInt ref, int x, int z) {
        CHECKS.increment();
        OptionalInt checked = fast;
        // The plant adds one to the fast height, so every planted column is reported as a
        // difference.
        if (PLANT && checked.isPresent()) {
            checked = OptionalInt.of(checked.getAsInt() + 1);
        }
        // Two empty results count as equal; one empty and one present count as a difference.
        if (!checked.equals(ref)) {
            MISMATCHES.increment();
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG banded_height262] DIFFERS at ({},{}) (fast={} vs ref={}); switched OFF for this run",
                        x, z, checked, ref);
            }
            // The game's answer wins whenever the two differ, so the planted value is never
            // returned.
            return ref;
        }
        return fast;
    }

    /**
     * Switches the finder off after a failure; only the first failure is logged.
     */
    public static void failOpen(Throwable t) {
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.warn("[Structure OMG banded_height262] fail-open OFF: {}", t.toString());
        }
    }
}
