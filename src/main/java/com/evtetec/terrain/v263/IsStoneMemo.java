package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.LongAdder;

/**
 * Bookkeeping for the is_stone memo: counters, a sampled check cadence, and a switch that turns the
 * memo off for the run once it disagrees with the game.
 */
public final class IsStoneMemo {
    private IsStoneMemo() {
    }

    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static volatile boolean off;
    /**
     * seq is a plain long with unsynchronized increments, so under concurrent calls some ticks can
     * be lost.
     */
    private static long seq;

    public static boolean usable() {
        return !off;
    }

    /** True on every 4096th call. */
    public static boolean takeCheck() {
        // The low 12 bits are zero once every 4096 increments.
        return ((++seq) & 0xFFF) == 0;
    }

    public static void compared(boolean memo, boolean game) {
        CHECKED.increment();
        if (memo == game) return;
        MISMATCHES.increment();
        // The off check keeps the log to one line even if several mismatches come in.
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG is_stone memo] the memo says {} and the game says {}: the memo is switched OFF for this run",
                    memo,
                    game
            );
        }
    }
}
