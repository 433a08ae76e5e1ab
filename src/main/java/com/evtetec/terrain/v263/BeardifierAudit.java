package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counters and logging for comparing the narrowed beardifier samples with the
 * full computation, plus a per-thread switch for the full path.
 */
public final class BeardifierAudit {
    private BeardifierAudit() {
    }

    /** The full path is active on the current thread. */
    private static final ThreadLocal<boolean[]> FULL = ThreadLocal.withInitial(() -> new boolean[1]);

    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder DIFFS = new LongAdder();

    public static boolean full() {
        return FULL.get()[0];
    }

    public static void set(boolean on) {
        FULL.get()[0] = on;
    }

    public static void tick() {
        long n = CALLS.sum();
        // Logs at counts of 1 modulo 262,144 and at every multiple of 1,048,576. The sum is only
        // approximate while threads are adding, so a mark can be skipped.
        if ((n & 0x3_FFFFL) == 1 || (n & 0xF_FFFFL) == 0) {
            EvteTecOptimization.LOGGER.info(
                    "[beardifier audit] {} samples compared, {} differences", n, DIFFS.sum());
        }
    }

    public static void report(int x, int y, int z, float narrowed, float full) {
        DIFFS.increment();
        long n = DIFFS.sum();
        // The first 40 differences are logged, then one in every 65,536.
        if (n <= 40 || (n & 0xFFFFL) == 0) {
            EvteTecOptimization.LOGGER.error(
                    "[beardifier audit] sample ({}, {}, {}) narrowed {} full {} "
                            + "(difference number {}, {} samples so far)",
                    x, y, z, narrowed, full, n, CALLS.sum());
        }
    }
}
