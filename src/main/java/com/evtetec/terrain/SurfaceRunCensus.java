package com.evtetec.terrain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

/**
 * Counts how much of the surface rule work sits in vertical runs of identical answers,
 * and in which zones. Observation only, no rule call is skipped.
 *
 * <p>A run continues when a call is directly below the previous one in the same column
 * with a stone depth above one larger. Answers equal to the one above in the same run
 * are an upper bound of what skipping solid runs could save.</p>
 */
public final class SurfaceRunCensus {

    public static final int EDGE = 16;

    public static final LongAdder CHUNKS = new LongAdder();
    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder RUNS = new LongAdder();
    public static final LongAdder SAME = new LongAdder();
    public static final LongAdder NULLS = new LongAdder();
    public static final Map<String, LongAdder> CHANGED_BY_ZONE = new ConcurrentHashMap<>();
    public static final Map<String, LongAdder> SAME_BY_ZONE = new ConcurrentHashMap<>();
    public static final Map<String, LongAdder> PAIRS = new ConcurrentHashMap<>();
    public static final int MAX_PAIRS = 48;

    /** Column state of one thread. */
    public static final class Column {
        long column = Long.MIN_VALUE;
        int y, stoneAbove;
        Object answer;
        boolean valid;
        /** Set by the caller; not read here. */
        public int nextStoneAbove, nextStoneBelow;
    }

    public static final ThreadLocal<Column> COLUMN = ThreadLocal.withInitial(Column::new);

    /**
     * Logs at 100, 300, 600 and 900 chunks, then every 500 chunks. CAS so only one
     * caller claims each log point.
     */
    private static final AtomicLong NEXT_LOG = new AtomicLong(100);

    public static boolean logDue() {
        long n = CHUNKS.sum();
        long next = NEXT_LOG.get();
        if (n < next) return false;
        // After 100 the next log points are 300, 600 and 900, then 1400, 1900 and so on.
        long after = next < 300 ? 300 : next < 600 ? 600 : next < 900 ? 900 : next + 500;
        // If the CAS loses, this caller skips the log; the winner writes it.
        return NEXT_LOG.compareAndSet(next, after);
    }

    private SurfaceRunCensus() {
    }

    /**
     * Zone of a single call, by height and by the stone depth above and below.
     */
    public static String zone(int y, int stoneAbove, int stoneBelow) {
        // The bands are tested in order, so a call at y=-59 counts as the bedrock band even when
        // it lies near the surface.
        if (y <= -59) return "bedrock band y<=-59";
        if (y >= 0 && y <= 8) return "deepslate gradient 0..8";
        if (stoneAbove <= 16) return "surface layers (stoneAbove<=16)";
        if (stoneBelow <= 16) return "over a cave (stoneBelow<=16)";
        if (y >= -60 && y < 51) return "deep, ore-vein band -60..50";
        return "deep, other y";
    }

    /**
     * Records one rule answer.
     */
    public static void record(Column c, int x, int z, int y, int stoneAbove, int stoneBelow, Object answer,
                              Function<Object, String> names) {
        CALLS.increment();
        if (answer == null) NULLS.increment();

        // Packs x into the high 32 bits and z into the low 32 bits, so every column gets its own
        // key; masking z stops a negative z from overwriting the x bits.
        long col = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // A run continues only one block lower in the same column with the stone depth above
        // exactly one larger, which means no air gap lies between the two calls.
        boolean sameRun = c.valid && c.column == col && y == c.y - 1 && stoneAbove == c.stoneAbove + 1;
        String zone = zone(y, stoneAbove, stoneBelow);
        if (!sameRun) {
            RUNS.increment();
        } else if (answer == c.answer) {
            SAME.increment();
            SAME_BY_ZONE.computeIfAbsent(zone, k -> new LongAdder()).increment();
        } else {
            CHANGED_BY_ZONE.computeIfAbsent(zone, k -> new LongAdder()).increment();
            String key = names.apply(c.answer) + " -> " + names.apply(answer);
            LongAdder a = PAIRS.get(key);
            // Once MAX_PAIRS keys exist, new transitions go to "(other)". Several threads checking
            // the size at once can push the map slightly past the limit.
            if (a == null) {
                if (PAIRS.size() >= MAX_PAIRS) key = "(other)";
                a = PAIRS.computeIfAbsent(key, k -> new LongAdder());
            }
            a.increment();
        }
        c.column = col;
        c.y = y;
        c.stoneAbove = stoneAbove;
        c.answer = answer;
        c.valid = true;
    }

    /** New chunk: column state free. */
    public static void newChunk(Column c) {
        CHUNKS.increment();
        // The column state is cleared at each chunk so a run never continues from a column of the
        // previous chunk.
        c.valid = false;
    }

    public static String report() {
        long calls = CALLS.sum(), same = SAME.sum();
        StringBuilder sb = new StringBuilder("[Structure OMG surface runs census] chunks ")
                .append(CHUNKS.sum()).append(", rule answers ").append(calls)
                .append(", solid runs ").append(RUNS.sum())
                .append(", answers equal to the block above in the same run ").append(same)
                .append(" (").append(calls == 0 ? 0 : (1000 * same / calls) / 10.0)
                .append(" % = upper bound of the skippable share), null answers ").append(NULLS.sum());
        sb.append(" | same by zone: ").append(top(SAME_BY_ZONE, 8));
        sb.append(" | changed by zone: ").append(top(CHANGED_BY_ZONE, 8));
        sb.append(" | changes: ").append(top(PAIRS, 10));
        return sb.toString();
    }

    /**
     * The n largest entries, largest first; "-" when empty.
     */
    private static String top(Map<String, LongAdder> m, int n) {
        StringBuilder sb = new StringBuilder();
        m.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .limit(n)
                .forEach(e -> sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue().sum()));
        return sb.length() == 0 ? "-" : sb.toString();
    }

    public static void reset() {
        CHUNKS.reset();
        CALLS.reset();
        RUNS.reset();
        SAME.reset();
        NULLS.reset();
        CHANGED_BY_ZONE.clear();
        SAME_BY_ZONE.clear();
        PAIRS.clear();
    }
}
