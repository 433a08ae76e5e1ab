/*
 * Holds five thread-safe LongAdder counters that any thread can increment and the diagnostics
 * read; the class has only static members and cannot be instantiated.
 */
package com.evtetec.opt;

import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe counters read by the diagnostics.
 */
public final class DiagCounters {

    public static final LongAdder SLX_CUT = new LongAdder();

    public static final LongAdder SLX_FORGOT = new LongAdder();

    public static final LongAdder BEARD_ZEROED = new LongAdder();

    public static final LongAdder BEARD_EMPTIED = new LongAdder();

    public static final LongAdder BEARD_NOCONTRIB = new LongAdder();

    private DiagCounters() {
    }
}
