package com.evtetec.opt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Records every findEntities call with its selector and its cost, so it can be measured how many
 * distinct selectors are used and where the time goes.
 *
 * Aggregates by: selector text, and the option-set shape (the selector with all values removed,
 * so a selector with a changing UUID still shows up as one shape).
 *
 * This class changes no result, it only counts.
 */
public final class SelectorCensus {

    /** config key universal.selector_census, off by default */
    public static volatile boolean on = com.evtetec.tickbudget.TickBudget.configBool("universal.selector_census", false);

    /** beyond this many distinct keys, new keys are counted in a shared overflow row */
    private static final int MAX_KEYS = 4000;

    /** selector text by selector object, weakly keyed */
    private static final java.util.Map<net.minecraft.commands.arguments.selector.EntitySelector, String> NAMES =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** aggregates: calls, nanos sum, results sum, empty result count, cpu nanos sum */
    private static final java.util.concurrent.ConcurrentHashMap<String, long[]> BY_TEXT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Same layout as BY_TEXT, keyed by shape(text).
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, long[]> BY_SHAPE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One shared row for every key past MAX_KEYS; it is also filled by add() under the class lock.
     */
    private static final long[] OVERFLOW = new long[5];

    private SelectorCensus() {
    }

    /** remembers the text a selector was parsed from */
    public static void name(net.minecraft.commands.arguments.selector.EntitySelector selector, String text) {
        if (on && selector != null && text != null) {
            // growth guard: the map is weak-keyed anyway, but clear it when it gets too large
            if (NAMES.size() > 50_000) {
                NAMES.clear();
            }
            NAMES.put(selector, text);
        }
    }

    /** records one call: wall and thread cpu nanos, plus the result size */
    public static void record(net.minecraft.commands.arguments.selector.EntitySelector selector,
                              long nanos, long cpuNanos, int results) {
        // NAMES is filled only while the census is on, so selectors parsed before that fall into
        // the unnamed row.
        String text = NAMES.get(selector);
        if (text == null) {
            text = "(unnamed: parsed before the census was switched on)";
        }
        long[] textStats = BY_TEXT.get(text);
        if (textStats == null) {
            // The size check and the insert are not atomic, so concurrent callers can push the map
            // slightly past MAX_KEYS.
            textStats = BY_TEXT.size() >= MAX_KEYS ? OVERFLOW : BY_TEXT.computeIfAbsent(text, k -> new long[5]);
        }
        add(textStats, nanos, cpuNanos, results);
        String shape = shape(text);
        long[] shapeStats = BY_SHAPE.get(shape);
        if (shapeStats == null) {
            shapeStats = BY_SHAPE.size() >= MAX_KEYS ? OVERFLOW : BY_SHAPE.computeIfAbsent(shape, k -> new long[5]);
        }
        add(shapeStats, nanos, cpuNanos, results);
    }

    /**
     * Synchronized on the class because the long[] rows are shared mutable arrays, OVERFLOW among
     * them.
     */
    private static synchronized void add(long[] stats, long nanos, long cpuNanos, int results) {
        stats[0]++;
        stats[1] += nanos;
        stats[4] += cpuNanos;
        // Index 4 holds cpu nanos and index 3 the empty count, so the order is not the field
        // order; keep report() and rows() matching.
        stats[2] += results;
        if (results == 0) {
            stats[3]++;
        }
    }

    public static void reset() {
        BY_TEXT.clear();
        BY_SHAPE.clear();
        java.util.Arrays.fill(OVERFLOW, 0L);
    }

    /**
     * Maps a selector text onto its shape: the head (such as @e or @p) plus the top-level keys
     * of the option set in their order, with all values and subselectors dropped and a negation
     * kept as '!'. {@code @e[type=creeper,distance=..10,x=100]} and
     * {@code @e[type=pig,distance=..5,x=-3]} become the same shape. Names and uuids all map to
     * one shape.
     */
    static String shape(String text) {
        // An empty text also takes this branch, which avoids charAt(0) on an empty string.
        if (text.isEmpty() || text.charAt(0) != '@') {
            // a name or uuid selector: one shape, no options
            return "(name or uuid)";
        }
        int open = text.indexOf('[');
        String head = open < 0 ? text : text.substring(0, open);
        // A text without a closing ']' returns only the head, so its options are not split.
        if (open < 0 || !text.endsWith("]")) {
            return head;
        }
        String body = text.substring(open + 1, text.length() - 1);
        // cut the top-level option keys, skipping braces and quoted texts
        List<String> keys = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        boolean seenEq = false;
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (quote) {
                if (ch == '\\') {
                    // Skips the escaped character so an escaped quote does not end the quoted
                    // text.
                    i++;
                } else if (ch == '"') {
                    quote = false;
                }
                continue;
            }
            if (ch == '"') {
                quote = true;
                continue;
            }
            if (ch == '{' || ch == '[') {
                depth++;
                continue;
            }
            if (ch == '}' || ch == ']') {
                depth--;
                continue;
            }
            if (depth == 0 && ch == ',') {
                keys.add(cur.toString().trim());
                cur.setLength(0);
                seenEq = false;
                continue;
            }
            if (depth == 0 && ch == '=' && !seenEq) {
                seenEq = true;
                // Only the first '=' per option counts; "type=!pig" gives the key "type!".
                if (i + 1 < body.length() && body.charAt(i + 1) == '!') {
                    cur.append('!'); // keep the negation as part of the key
                }
                continue;
            }
            // Characters after '=' are value text and are dropped up to the next top-level comma.
            if (!seenEq) {
                cur.append(ch);
            }
        }
        if (cur.length() > 0) {
            keys.add(cur.toString().trim());
        }
        return head + "[" + String.join(",", keys) + "]";
    }

    /** compact report: the top rows by wall nanos, both aggregations */
    public static List<String> report(int top) {
        List<String> out = new ArrayList<>();
        long calls = 0;
        long nanos = 0;
        long cpu = 0;
        // Totals come from BY_SHAPE, which gets every call just as BY_TEXT does, including the
        // overflow row only when OVERFLOW is hit there.
        for (long[] stats : BY_SHAPE.values()) {
            calls += stats[0];
            nanos += stats[1];
            cpu += stats[4];
        }
        out.add("SELECTOR CENSUS: " + calls + " findEntities calls, " + nanos / 1_000_000L
                + " ms in total, " + cpu / 1_000_000L + " ms thread cpu"
                + ", " + BY_TEXT.size() + " distinct selectors"
                + (OVERFLOW[0] > 0 ? " (+" + OVERFLOW[0] + " calls of selectors past the "
                        + MAX_KEYS + "-key cap)" : ""));
        out.add("--- by shape (option keys), most time first ---");
        out.addAll(rows(BY_SHAPE, top, nanos));
        out.add("--- by selector text, most time first ---");
        out.addAll(rows(BY_TEXT, top, nanos));
        return out;
    }

    private static List<String> rows(java.util.Map<String, long[]> map, int top, long totalNanos) {
        List<java.util.Map.Entry<String, long[]>> list = new ArrayList<>(map.entrySet());
        list.sort(Comparator.comparingLong((java.util.Map.Entry<String, long[]> e) -> e.getValue()[1]).reversed());
        List<String> out = new ArrayList<>();
        // A top of zero or less gives no rows.
        for (int i = 0; i < Math.min(top, list.size()); i++) {
            long[] stats = list.get(i).getValue();
            double ms = stats[1] / 1e6;
            out.add(String.format("%9.1f ms %5.1f%%  %8d calls  %8.1f us/call  avg %6.1f results, %5.1f%% empty  %s",
                    ms,
                    totalNanos == 0 ? 0.0 : 100.0 * stats[1] / totalNanos,
                    stats[0],
                    stats[0] == 0 ? 0.0 : stats[1] / 1000.0 / stats[0],
                    stats[0] == 0 ? 0.0 : (double) stats[2] / stats[0],
                    stats[0] == 0 ? 0.0 : 100.0 * stats[3] / stats[0],
                    list.get(i).getKey()));
        }
        return out;
    }

    public static java.nio.file.Path write(java.nio.file.Path dir) {
        try {
            java.nio.file.Files.createDirectories(dir);
            java.nio.file.Path file = dir.resolve("selector-census-"
                    + java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
            java.nio.file.Files.write(file, report(300), java.nio.charset.StandardCharsets.UTF_8);
            return file;
        } catch (java.io.IOException ex) {
            // A write failure is reported only as a null path.
            return null;
        }
    }
}
