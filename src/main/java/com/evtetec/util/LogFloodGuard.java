package com.evtetec.util;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounds each repeated log line to {@link #LIMIT_PER_SECOND} events per second, per distinct
 * (logger, level, first message characters) line, and summarises what it suppressed once the
 * line has been quiet for a second, or at most every {@link #SUMMARY_EVERY_MS}. The per-event
 * cost is one ConcurrentHashMap lookup plus a few counter updates, the number of slots is
 * bounded, and the summaries are emitted from the async writer thread's idle hook.
 *
 * <p>It also holds a simple per-key rate limit ({@link #shouldLog}) for diagnostic lines.</p>
 */
public final class LogFloodGuard
{
    /** Events per window per distinct line. */
    public static final int LIMIT_PER_SECOND = 30;
    /** The message is keyed by its first characters: enough to separate distinct lines, identical for repeats. */
    public static final int PREFIX_CHARS = 48;
    /** Upper bound on live slots; beyond it unseen lines pass through unthrottled. */
    static final int MAX_KEYS = 512;
    /** Minimum spacing between summary lines for one slot. */
    static final long SUMMARY_EVERY_MS = 10_000L;

    /**
     * All mutable fields are guarded by the slot's own monitor.
     */
    private static final class Slot
    {
        long windowStartMs;
        int inWindow;
        long suppressedSinceSummary;
        long lastEventMs;
        long lastSummaryMs;
        final String label;

        Slot(String label)
        {
            this.label = label;
        }
    }

    private static final Map<String, Slot> SLOTS = new ConcurrentHashMap<>();
    /** The per-key rate limit: key -> last emit time (ms). */
    private static final Map<String, AtomicLong> THROTTLE_TIMESTAMPS = new ConcurrentHashMap<>();
    private static final AtomicLong suppressedTotal = new AtomicLong();
    private static final AtomicLong floods = new AtomicLong();

    private static volatile boolean installed;
    private static volatile boolean enabled = true;
    /** A pattern with fewer literal characters than this (placeholders removed) is keyed by its first argument. */
    static final int GENERIC_LITERAL_CHARS = 12;

    private LogFloodGuard()
    {
    }

    /**
     * The flood-guard identity of a log call. A parameterised line is keyed by its pattern, so
     * lines that differ only in their values share one slot. A pattern that is almost nothing but
     * placeholders (such as {@code "{}"}) is keyed by its first argument instead; a missing
     * pattern falls back to the first argument or the empty string.
     */
    public static String keyText(String pattern, Object firstArg)
    {
        if (pattern == null) return firstArg == null ? "" : String.valueOf(firstArg);
        // A pattern like "{}" or "id={}" leaves fewer than 12 literal characters, so every line
        // would share one slot; keying by the value keeps distinct lines apart.
        if (firstArg != null && pattern.replace("{}", "").trim().length() < GENERIC_LITERAL_CHARS) return String.valueOf(firstArg);
        return pattern;
    }

    /** The flood-guard key of one line: logger + level + the first {@link #PREFIX_CHARS} chars of the message. */
    public static String key(String logger, String level, String message)
    {
        String m = message == null ? "" : message;
        // Only the first 48 characters count, so lines that vary only at the end share one slot.
        return logger + '|' + level + '|' + (m.length() > PREFIX_CHARS ? m.substring(0, PREFIX_CHARS) : m);
    }

    /**
     * Account one log event; true when it may be logged. On false the event is counted as
     * suppressed and will be folded into the next summary for this line.
     *
     * @param key   from {@link #key}
     * @param nowMs the caller's clock ({@code System.currentTimeMillis})
     */
    public static boolean allow(String key, long nowMs)
    {
        Slot s = SLOTS.get(key);
        if (s == null) {
            // The size check and computeIfAbsent are not atomic, so under a race the map may
            // briefly hold a few more than MAX_KEYS slots.
            if (SLOTS.size() >= MAX_KEYS) return true; // out of tracking room: pass through rather than invent state
            // computeIfAbsent makes concurrent first events for one key share a single slot.
            s = SLOTS.computeIfAbsent(key, Slot::new);
        }
        synchronized (s) {
            s.lastEventMs = nowMs;
            // A fixed one-second window: with the window starting at 1000, events at 1000 to 1999
            // share it and 2000 starts a new one with the count back at 0.
            if (nowMs - s.windowStartMs >= 1000L) {
                s.windowStartMs = nowMs;
                s.inWindow = 0;
            }
            if (s.inWindow < LIMIT_PER_SECOND) {
                s.inWindow++;
                return true;
            }
            // floods counts each burst once, when the first line after a summary is suppressed.
            if (s.suppressedSinceSummary == 0) floods.incrementAndGet();
            s.suppressedSinceSummary++;
            suppressedTotal.incrementAndGet();
            return false;
        }
    }

    /**
     * Collect the summary lines that are due and reset their counters; slots quiet for two
     * minutes with nothing pending are freed. Called from the writer thread's idle hook.
     */
    public static List<String> dueSummaries(long nowMs)
    {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Slot> e : SLOTS.entrySet()) {
            Slot s = e.getValue();
            synchronized (s) {
                // Summarise once the line has been quiet for a second, or every 10 seconds during
                // a flood that never stops.
                if (s.suppressedSinceSummary > 0
                        && (nowMs - s.lastEventMs >= 1000L || nowMs - s.lastSummaryMs >= SUMMARY_EVERY_MS)) {
                    out.add("[Structure OMG logs] suppressed " + s.suppressedSinceSummary
                            + " repeated lines (more than " + LIMIT_PER_SECOND + " a second) of: "
                            + s.label.replace('|', ' ')
                            + " - game behaviour is not affected, universal.log_flood_guard=false writes them all");
                    s.suppressedSinceSummary = 0;
                    s.lastSummaryMs = nowMs;
                } else if (s.suppressedSinceSummary == 0 && nowMs - s.lastEventMs > 120_000L) {
                    // The two-argument remove frees the slot only if it is still mapped to this
                    // instance.
                    SLOTS.remove(e.getKey(), s); // quiet line: free the slot
                }
            }
        }
        return out;
    }

    /** Lines the guard has suppressed since startup (health counter). */
    public static long suppressed() { return suppressedTotal.get(); }

    /** Distinct flood lines throttled since startup (health counter). */
    public static long floodsSeen() { return floods.get(); }

    public static boolean installed() { return installed; }

    public static void setEnabled(boolean on) { enabled = on; }

    public static boolean isEnabled() { return enabled; }

    /** Per-key diagnostic rate limit: true when an event for {@code key} may be logged now, given the minimum interval since the last. */
    public static boolean shouldLog(String key, long minIntervalMs)
    {
        if (!enabled) return true;
        // At the bound, some arbitrary key is evicted to make room; that key then loses its
        // interval and may log early.
        if (THROTTLE_TIMESTAMPS.size() >= MAX_KEYS && !THROTTLE_TIMESTAMPS.containsKey(key)) {
            THROTTLE_TIMESTAMPS.remove(THROTTLE_TIMESTAMPS.keySet().iterator().next());
        }

        long now = System.currentTimeMillis();
        // A new key starts at 0, so its first event always passes any interval the clock has
        // already exceeded.
        AtomicLong last = THROTTLE_TIMESTAMPS.computeIfAbsent(key, k -> new AtomicLong(0L));
        long prev = last.get();
        // Losing the compare-and-set means another thread just emitted for this key.
        if (now - prev >= minIntervalMs && last.compareAndSet(prev, now)) {
            return true;
        }
        return false;
    }

    public static void reset()
    {
        SLOTS.clear();
        THROTTLE_TIMESTAMPS.clear();
        suppressedTotal.set(0);
        floods.set(0);
    }

    /** Idempotent: attach the filter to the mod logger and register the summary emitter on the async writer. */
    public static synchronized boolean install()
    {
        try {
            boolean ok = LogFloodFilter.installInto(EvteTecOptimization.LOGGER.getName());
            // A failed install can be retried, and a repeated successful one registers the summary
            // task only once.
            if (ok && !installed) {
                installed = true;
                // Summaries go through AsyncLog, so they are written on the writer thread and
                // never stall a logging caller.
                AsyncLog.addIdleTask(() -> {
                    for (String line : dueSummaries(System.currentTimeMillis())) {
                        AsyncLog.info(line);
                    }
                });
            }
            return ok;
        } catch (Throwable t) {
            return false; // a guard that cannot attach must never break the path it guards
        }
    }
}
