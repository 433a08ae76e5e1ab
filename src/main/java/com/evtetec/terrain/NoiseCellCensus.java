/*
 * Collects timing counters for noise cell filling and logs a summary every REPORT_EVERY cells.
 * Callers report each filled cell through cell, per-index fill timings through fill and slice
 * timings through slice. All counters are static and shared by every thread. The report runs
 * inside cell, on whichever call brings the cell count to a multiple of REPORT_EVERY, so fill and
 * slice totals appear only in those reports.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures where noise cell filling spends its time: by cell class, and by the main-interpolator
 * letter of a cell together with the height band it is in.
 */
public final class NoiseCellCensus {

    /**
     * Read once at class load from a JVM system property, and false when it is unset.
     */
    public static final boolean ON = Boolean.getBoolean("structure_omg_optimization.terrain.cell_census");
    /**
     * Must be positive: cell takes n % REPORT_EVERY, so 0 would throw ArithmeticException on the
     * first cell.
     */
    private static final int REPORT_EVERY = Integer.getInteger("structure_omg_optimization.terrain.cell_census_every", 250_000);

    /**
     * Each value is {cell count, total ns}, changed only under that array's own monitor.
     */
    private static final Map<String, long[]> CLASSES = new ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.LongAdder[] FILL_NS = new java.util.concurrent.atomic.LongAdder[16];
    private static final java.util.concurrent.atomic.LongAdder[] FILL_CALLS = new java.util.concurrent.atomic.LongAdder[16];
    private static final java.util.concurrent.atomic.LongAdder SLICE_NS = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder SLICE_CALLS = new java.util.concurrent.atomic.LongAdder();
    private static final AtomicLong CELLS = new AtomicLong();
    private static final java.util.concurrent.atomic.LongAdder CELL_NS = new java.util.concurrent.atomic.LongAdder();
    private static final Map<String, long[]> BANDS = new ConcurrentHashMap<>();
    /**
     * Catch-all {count, ns} that both maps fall back to once they reach their size cap; the report
     * never prints it.
     */
    private static final long[] OVERFLOW = new long[2];

    static {
        for (int i = 0; i < FILL_NS.length; i++) {
            FILL_NS[i] = new java.util.concurrent.atomic.LongAdder();
            FILL_CALLS[i] = new java.util.concurrent.atomic.LongAdder();
        }
    }

    private NoiseCellCensus() {
    }

    public static void cell(String key, long ns, int cellY) {
        // Half-open bands, checked lowest first: cellY 40 fails the first two tests and lands in
        // "y32..64", and exactly -32 goes to "y-32..32".
        String band = cellY < -32 ? "y<-32" : cellY < 32 ? "y-32..32" : cellY < 64 ? "y32..64" : cellY < 96 ? "y64..96" : cellY < 128 ? "y96..128" : cellY < 192 ? "y128..192" : "y192+";
        // The band row key is the key's first character plus the band, so key must be non-empty.
        // Once BANDS holds 256 entries, every call goes to OVERFLOW, even one whose key is already
        // present.
        long[] bandStats = BANDS.size() < 256 ? BANDS.computeIfAbsent(key.charAt(0) + " " + band, k -> new long[2]) : OVERFLOW;
        // A long[] increment is not atomic, so count and time are changed together under the
        // array's monitor.
        synchronized (bandStats) {
            bandStats[0]++;
            bandStats[1] += ns;
        }
        // Same cap pattern, at 1024 full keys.
        long[] stats = CLASSES.size() < 1024 ? CLASSES.computeIfAbsent(key, k -> new long[2]) : OVERFLOW;
        synchronized (stats) {
            stats[0]++;
            stats[1] += ns;
        }
        CELL_NS.add(ns);
        // The increment is atomic, so exactly one call reaches each multiple of REPORT_EVERY and
        // builds the report on its own thread.
        long n = CELLS.incrementAndGet();
        if (n % REPORT_EVERY == 0) {
            report(n);
        }
    }

    public static void fill(int index, long ns) {
        if (index < 0 || index >= FILL_NS.length) {
            return;
        }
        FILL_NS[index].add(ns);
        FILL_CALLS[index].increment();
    }

    public static void slice(long ns) {
        SLICE_NS.add(ns);
        SLICE_CALLS.increment();
    }

    private static void report(long n) {
        List<Map.Entry<String, long[]>> rows = new ArrayList<>(CLASSES.entrySet());
        // Sorted by total ns, descending, so the top-14 cut below keeps the heaviest classes.
        rows.sort((x, y) -> Long.compare(y.getValue()[1], x.getValue()[1]));

        double totalMs = CELL_NS.sum() / 1_000_000.0;
        StringBuilder sb = new StringBuilder("[Structure OMG census] cells ").append(n)
                .append(", cell loops ").append(Math.round(totalMs)).append(" ms, fillSlice ")
                .append(Math.round(SLICE_NS.sum() / 1_000_000.0)).append(" ms (").append(SLICE_CALLS.sum())
                .append(" calls); fillArray ms per interpolator:");
        for (int i = 0; i < FILL_NS.length; i++) {
            if (FILL_CALLS[i].sum() > 0) {
                sb.append(' ').append(i).append('=').append(Math.round(FILL_NS[i].sum() / 1_000_000.0))
                        .append('(').append(FILL_CALLS[i].sum()).append(')');
            }
        }
        sb.append("\n  main-interpolator letter x height band (cells, ms, share of cell time):");
        List<Map.Entry<String, long[]>> bands = new ArrayList<>(BANDS.entrySet());
        // String order groups rows by letter, but bands within a letter are not in height order:
        // "y128..192" sorts before "y32..64".
        bands.sort((x, y) -> x.getKey().compareTo(y.getKey()));
        for (Map.Entry<String, long[]> e : bands) {
            long[] stats = e.getValue();
            sb.append("\n   ").append(e.getKey()).append(": ").append(stats[0]).append(" cells, ")
                    .append(Math.round(stats[1] / 1_000_000.0)).append(" ms ")
                    .append(String.format("%.1f", 100.0 * stats[1] / 1_000_000.0 / Math.max(1, totalMs)))
                    .append(" %, ").append(stats[1] / Math.max(1, stats[0])).append(" ns/cell");
        }
        sb.append("\n  cell classes by time (class: cells, ms, ns/cell):");
        int shown = 0;
        for (Map.Entry<String, long[]> e : rows) {
            long[] stats = e.getValue();
            sb.append("\n   ").append(e.getKey()).append(": ").append(stats[0]).append(" cells ")
                    .append(String.format("%.1f", 100.0 * stats[0] / n)).append(" %, ")
                    .append(Math.round(stats[1] / 1_000_000.0)).append(" ms ")
                    .append(String.format("%.1f", 100.0 * stats[1] / 1_000_000.0 / Math.max(1, totalMs)))
                    .append(" %, ").append(stats[1] / Math.max(1, stats[0])).append(" ns/cell");
            if (++shown >= 14) {
                break;
            }
        }
        EvteTecOptimization.LOGGER.info(sb.toString());
    }
}
