/*
 * Times work done between enter() and leave() on a thread, with loads and requests sorted by how
 * each attempt ended. While an attempt is open, biome, request and loaded calls on the same thread
 * record a check result, requested ids and timed loads into that thread's Scope. leave() closes
 * the scope and puts the attempt in one of three outcomes. It adds the attempt's elapsed and load
 * time to that outcome's totals and folds its ids into a shared per-id map. Calls made with no
 * open attempt go to the outside totals, or mark the id as needed at once. Every 256th closed
 * attempt logs a summary.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class StartCensus {

    /**
     * Boolean.getBoolean is true only when this system property exists and equals "true", ignoring
     * case; it is read once at class load.
     */
    public static final boolean ON = Boolean.getBoolean("structure_omg_optimization.structure.start_census");

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    /**
     * Three slots, one for each outcome index that leave() computes.
     */
    private static LongAdder[] adders() {
        return new LongAdder[]{new LongAdder(), new LongAdder(), new LongAdder()};
    }

    private static final LongAdder[] COUNTS = adders();
    private static final LongAdder[] TIMES_NS = adders();

    private static final LongAdder[] LOAD_NS = adders();
    private static final LongAdder[] LOADS = adders();

    private static final LongAdder OUT_LOAD_NS = new LongAdder();
    private static final LongAdder OUT_LOADS = new LongAdder();

    /**
     * Per-id array: [0] becomes 1 once an accepted attempt or an outside call requested the id;
     * [1] sums its load ns from attempts that were not accepted; [2] sums its load ns from
     * accepted attempts. Each array is locked on itself.
     */
    private static final ConcurrentHashMap<Object, long[]> ENTRIES = new ConcurrentHashMap<>();
    private static final AtomicLong SCOPES = new AtomicLong();

    // State of one start attempt, kept per thread between enter() and leave().
    private static final class Scope {
        final long startNs = System.nanoTime();
        boolean checked;
        boolean valid;
        long loadNs;
        int loads;
        final ArrayList<Object> reqs = new ArrayList<>(8);
        final ArrayList<Object> loadIds = new ArrayList<>(4);
        final ArrayList<Long> loadTimes = new ArrayList<>(4);
    }

    private StartCensus() {
    }

    /**
     * Replaces any scope already set on this thread; the returned object must be passed to
     * leave(), which clears it.
     */
    public static Object enter() {
        Scope scope = new Scope();
        CURRENT.set(scope);
        return scope;
    }

    /**
     * A later call overwrites an earlier result; without an open attempt nothing is recorded.
     */
    public static void biome(boolean valid) {
        Scope scope = CURRENT.get();
        if (scope != null) {
            scope.checked = true;
            scope.valid = valid;
        }
    }

    public static void request(Object id) {
        Scope scope = CURRENT.get();
        // Outside an attempt the request counts as needed right away.
        if (scope != null) {
            scope.reqs.add(id);
        } else {
            mark(id, true);
        }
    }

    // Loads outside an attempt are only added to the outside totals.
    public static void loaded(Object id, long ns) {
        Scope scope = CURRENT.get();
        if (scope == null) {
            OUT_LOAD_NS.add(ns);
            OUT_LOADS.increment();
            return;
        }
        scope.loadNs += ns;
        scope.loads++;
        scope.loadIds.add(id);
        scope.loadTimes.add(ns);
    }

    // The map only gets new keys up to a cap: after that, new ids are not tracked.
    private static long[] entry(Object id) {
        // Ids that are already tracked are still returned after the cap is hit; callers skip a
        // null result.
        long[] stats = ENTRIES.get(id);
        if (stats == null) {
            if (ENTRIES.size() >= 20000) {
                return null;
            }
            stats = ENTRIES.computeIfAbsent(id, k -> new long[3]);
        }
        return stats;
    }

    private static void mark(Object id, boolean needed) {
        long[] stats = entry(id);
        if (stats == null) {
            return;
        }
        // Several threads can update one id. Only stats[0] is set here, and it is never cleared.
        synchronized (stats) {
            if (needed) {
                stats[0] = 1;
            }
        }
    }

    public static void leave(Object scope, boolean present) {
        // Cleared before the type check, so the thread is freed even when a null or foreign object
        // is passed.
        CURRENT.remove();
        if (!(scope instanceof Scope census)) {
            return;
        }
        long elapsed = System.nanoTime() - census.startNs;
        // 0 - no start and no biome check
        // 1 - the biome check refused
        // 2 - accepted: the start is present or the biome check passed
        int outcome = !present && !census.valid ? (census.checked ? 1 : 0) : 2;
        // For example, present false with a refused check gives checked true and valid false, so
        // 1. With present false and no check, checked is false, so 0. Present true gives 2
        // whatever the check said.
        COUNTS[outcome].increment();
        TIMES_NS[outcome].add(elapsed);
        LOAD_NS[outcome].add(census.loadNs);
        LOADS[outcome].add(census.loads);
        if (outcome == 2) {
            for (Object id : census.reqs) {
                mark(id, true);
            }
        } else {
            // Only make sure the entries exist, without marking them as needed.
            for (Object id : census.reqs) {
                entry(id);
            }
        }
        // loaded() appends to loadIds and loadTimes together, so index i pairs an id with its own
        // load time.
        for (int i = 0; i < census.loadIds.size(); i++) {
            long[] stats = entry(census.loadIds.get(i));
            if (stats != null) {
                synchronized (stats) {
                    if (outcome == 2) {
                        stats[2] += census.loadTimes.get(i);
                    } else {
                        stats[1] += census.loadTimes.get(i);
                    }
                }
            }
        }
        // The counters are cumulative and never reset, so each report covers every attempt closed
        // so far.
        if (SCOPES.incrementAndGet() % 256 == 0) {
            report();
        }
    }

    private static void report() {
        // Only ids with load time in thrown-away attempts count as rejected; those whose needed
        // flag is still 0 count as wasted too.
        long wastedNs = 0;
        long rejectedNs = 0;
        int wastedN = 0;
        int rejectedN = 0;
        for (long[] stats : ENTRIES.values()) {
            synchronized (stats) {
                if (stats[1] <= 0) {
                    continue;
                }
                rejectedN++;
                rejectedNs += stats[1];
                if (stats[0] == 0) {
                    wastedN++;
                    wastedNs += stats[1];
                }
            }
        }
        // Dividing by 1_000_000 truncates to whole milliseconds, so 1_999_999 ns logs as 1 ms.
        EvteTecOptimization.LOGGER.info(
                "[Structure OMG census starts] attempts={}: "
                        + "noStart {}x {} ms (template loads {}x {} ms) | "
                        + "biomeRefused {}x {} ms (loads {}x {} ms) | "
                        + "accepted {}x {} ms (loads {}x {} ms) | "
                        + "loads outside attempts {}x {} ms | "
                        + "loaded in thrown-away attempts: {} templates {} ms, "
                        + "of them never asked for by an accepted attempt or from outside: {} templates {} ms",
                SCOPES.get(),
                COUNTS[0].sum(), TIMES_NS[0].sum() / 1_000_000, LOADS[0].sum(), LOAD_NS[0].sum() / 1_000_000,
                COUNTS[1].sum(), TIMES_NS[1].sum() / 1_000_000, LOADS[1].sum(), LOAD_NS[1].sum() / 1_000_000,
                COUNTS[2].sum(), TIMES_NS[2].sum() / 1_000_000, LOADS[2].sum(), LOAD_NS[2].sum() / 1_000_000,
                OUT_LOADS.sum(), OUT_LOAD_NS.sum() / 1_000_000,
                rejectedN, rejectedNs / 1_000_000, wastedN, wastedNs / 1_000_000);
    }
}
