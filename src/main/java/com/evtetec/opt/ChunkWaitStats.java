package com.evtetec.opt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Statistics on the server main thread waiting for chunks in
 * {@code ServerChunkCache.getChunk}: totals over all waits, and the long waits
 * attributed to their caller context and the currently running function.
 */
public final class ChunkWaitStats {
    /** Master switch (default on; the property set to {@code false} turns it off). */
    public static final boolean ON = !"false".equalsIgnoreCase(
            System.getProperty("structure_omg_optimization.diag.chunk_wait_stats"));
    /** Waits at least this long (default 20ms) are attributed to a caller. */
    private static final long LONG_NS = Long.getLong("structure_omg_optimization.diag.chunk_wait_min_ms", 20) * 1_000_000L;
    /**
     * Keys already in the map keep counting after the cap; only new ones fold into the shared
     * bucket.
     */
    private static final int MAX_KEYS = 64; // distinct caller contexts tracked, then folded into "(other, key cap)"

    /** Every recorded wait. One increment per wait. */
    public static final LongAdder CALLS = new LongAdder();
    private static final LongAdder NANOS = new LongAdder();
    private static final LongAdder LONG_CALLS = new LongAdder();
    /**
     * Read and written without a lock, so concurrent records may lose a larger value; the figure
     * is approximate.
     */
    private static volatile long longest;

    /** [count, total nanos, max nanos] per caller key. */
    private static final ConcurrentHashMap<String, long[]> BY_KEY = new ConcurrentHashMap<>();

    /** Last seen loop classes, so the name check in {@link #isChunkLoop} runs rarely. */
    private static volatile Class<?> chunkLoopClass;
    private static volatile Class<?> otherLoopClass;

    private ChunkWaitStats() {}

    /** True when the loop is {@code ServerChunkCache}'s main-thread executor. */
    public static boolean isChunkLoop(Object loop) {
        Class<?> c = loop.getClass();
        // Only one class of each kind is cached; when several loop classes alternate, the name
        // check runs again.
        if (c == chunkLoopClass) return true;
        if (c == otherLoopClass) return false;
        boolean r = c.getName().endsWith("ServerChunkCache$MainThreadExecutor");
        if (r) chunkLoopClass = c; else otherLoopClass = c;
        return r;
    }

    /** Records one finished wait of the given length. */
    public static void record(long nanos) {
        CALLS.increment();
        NANOS.add(nanos);
        // The total counters see every wait; the stack walk below runs only for long ones, since
        // it costs far more.
        if (nanos > longest) longest = nanos;
        if (nanos < LONG_NS) return;
        LONG_CALLS.increment();
        try {
            String key = classify();
            long[] a = BY_KEY.get(key);
            if (a == null) {
                // The size check and insert are not atomic, so racing threads can take the map
                // slightly past MAX_KEYS.
                if (BY_KEY.size() >= MAX_KEYS) key = "(other, key cap)";
                a = BY_KEY.computeIfAbsent(key, k -> new long[3]);
            }
            // The per-key array is shared between threads, so its three fields are updated
            // together under its own lock.
            synchronized (a) { a[0]++; a[1] += nanos; if (nanos > a[2]) a[2] = nanos; }
        } catch (Throwable ignored) {
            // attribution is best-effort; the timing is already in the totals above
        }
    }

    /**
     * Builds the caller key: up to four frames outside the chunk cache, event loop,
     * mixin and JDK code, prefixed with "neighbour-update <- " when any frame
     * among the first 90 belongs to a {@code NeighborUpdater}, and followed by the
     * current {@link FunctionProfile} name.
     */
    private static String classify() {
        return StackWalker.getInstance().walk(s -> {
            boolean neighbour = false;
            StringBuilder caller = new StringBuilder();
            int shown = 0, n = 0;
            // Scanning stops after 90 frames, which bounds the walk cost; a NeighborUpdater frame
            // deeper than that is missed.
            for (Iterator<StackWalker.StackFrame> it = s.iterator(); it.hasNext() && n < 90; n++) {
                StackWalker.StackFrame f = it.next();
                String c = f.getClassName();
                if (c.contains("NeighborUpdater")) neighbour = true;
                // Skips frames from the wait machinery, the mixin and the JDK, so the key names
                // the game code that asked for the chunk.
                if (shown < 4
                        && !c.contains("ServerChunkCache")
                        && !c.contains("BlockableEventLoop")
                        && !c.startsWith("com.evtetec.mixin.BlockableEventLoopChunkWaitMixin")
                        && !c.contains("mixinextras")
                        && !c.contains("ChunkWaitStats")
                        && !c.startsWith("java.")
                        && !c.startsWith("jdk.")) {
                    if (shown > 0) caller.append(" < ");
                    // Only the simple class name is kept, so classes with the same name in
                    // different packages share a key.
                    caller.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(f.getMethodName());
                    shown++;
                }
            }
            Object fn = FunctionProfile.current;
            return (neighbour ? "neighbour-update <- " : "")
                    + (shown == 0 ? "?" : caller.toString())
                    + " | function " + (fn == null ? "-" : fn);
        });
    }

    public static void reset() {
        CALLS.reset();
        NANOS.reset();
        LONG_CALLS.reset();
        // The resets are separate steps, so a wait recorded during the reset can survive in some
        // counters but not in others.
        longest = 0;
        BY_KEY.clear();
    }

    /** Multi-line report: the getChunk totals (one line) and the longest-waiting callers. */
    public static List<String> report(int top) {
        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT,
                "MAIN-THREAD CHUNK WAITS (the server thread stood still in"
                        + " ServerChunkCache.getChunk waiting for a chunk; since the record started):"
                        + " %d waits, %d ms in all, longest %.1f ms, %d waits of %d ms or more"
                        + " (those are listed below by asker)%s",
                CALLS.sum(), NANOS.sum() / 1_000_000, longest / 1_000_000.0,
                LONG_CALLS.sum(), LONG_NS / 1_000_000, ON ? "" : " (switched off: diag.chunk_wait_stats=false)"));

        List<Map.Entry<String, long[]>> list = new ArrayList<>(BY_KEY.entrySet());
        // Callers are ranked by total wait time, not by count or by longest wait.
        list.sort(Comparator.<Map.Entry<String, long[]>>comparingLong(e -> e.getValue()[1]).reversed());
        for (int i = 0; i < Math.min(top, list.size()); i++) {
            long[] a = list.get(i).getValue();
            out.add(String.format(Locale.ROOT, "  %8.1f ms in %4d waits, longest %7.1f ms  %s",
                    a[1] / 1e6, a[0], a[2] / 1e6, list.get(i).getKey()));
        }
        return out;
    }

}
