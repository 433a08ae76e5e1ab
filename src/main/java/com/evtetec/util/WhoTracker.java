/*
 * Keeps a one-hour, per-owner profile of sampled stack traces and turns it into text reports. Each
 * sample passes through recordSample, which charges it to one owner and method through
 * identifyCulprit. It is then counted in the current slot of a twelve-slot ring of five-minute
 * windows, guarded by LOCK. singleLineSummary, report and functionSampleLine merge every window
 * started within the last hour. They print shares of samples alongside the sampler's overhead,
 * which is measured against server tick time supplied through noteServerTick.
 */
package com.evtetec.util;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class WhoTracker {

    /**
     * Twelve windows of 300,000 ms each cover 60 minutes, which matches the one-hour age cut-off
     * used by the summaries.
     */
    private static final int WINDOW_COUNT = 12;
    private static final long WINDOW_SPAN_MS = 300_000L;

    /**
     * Limits the combined count of owner keys and method keys across all windows, as computed by
     * countTotalKeys, so memory stays bounded.
     */
    private static final int MAX_TOTAL_KEYS = 4096;

    /**
     * Per-owner counts within one window, with a bounded map of method name to hit count.
     */
    static final class ModStat {
        long samples = 0;
        final Map<String, Integer> topMethods = new HashMap<>();
    }

    /**
     * One ring slot; a startMs of 0 marks a slot that has never been started or has just been
     * cleared.
     */
    static final class Window {
        long startMs = 0L;
        long totalSamples = 0L;
        final Map<String, ModStat> modStats = new HashMap<>();
        void clear() {
            startMs = 0L;
            totalSamples = 0L;
            modStats.clear();
        }

        /**
         * Every call counts toward totalSamples, even when the caps stop the sample from being
         * charged to an owner, so owner percentages can add up to less than 100. An owner with no
         * entry is admitted only while the global key count is under 4096 and this window holds
         * fewer than 256 owners. A method with no entry is admitted only while its owner has fewer
         * than 16 methods and the global count is under 4096.
         */
        void record(String culprit, String culpritMethod, int currentTotalKeys) {
            totalSamples++;

            // New keys are only added while under the caps; already known keys keep counting.
            if ((currentTotalKeys < MAX_TOTAL_KEYS && modStats.size() < 256) || modStats.containsKey(culprit)) {
                ModStat ms = modStats.computeIfAbsent(culprit, k -> new ModStat());
                ms.samples++;
                // A method of "-" or null, as produced for JDK-only or empty stacks, counts toward
                // the owner but is never stored as a method.
                if (culpritMethod != null && !culpritMethod.equals("-")) {
                    if (ms.topMethods.size() < 16 && currentTotalKeys < MAX_TOTAL_KEYS) {
                        ms.topMethods.merge(culpritMethod, 1, Integer::sum);
                    } else if (ms.topMethods.containsKey(culpritMethod)) {
                        ms.topMethods.merge(culpritMethod, 1, Integer::sum);
                    }
                }
            }
        }
    }

    /**
     * Guards windows and currentWindowIdx; the atomic counters below are updated without it.
     */
    private static final Object LOCK = new Object();
    private static final Window[] windows = new Window[WINDOW_COUNT];
    private static int currentWindowIdx = 0;

    private static final AtomicLong totalOverheadNs = new AtomicLong();
    private static final AtomicLong totalServerTickNs = new AtomicLong();
    private static final AtomicLong totalSamplesSeen = new AtomicLong();

    private static final AtomicBoolean errorLogged = new AtomicBoolean();

    /**
     * slots and slotsInTick feed selfCheck; noteSlot bumps slotsInTick only when its caller
     * reports the slot fell inside a tick.
     */
    private static final AtomicLong slots = new AtomicLong();
    private static final AtomicLong slotsInTick = new AtomicLong();
    private static volatile long statStartNs = System.nanoTime();

    public static void noteSlot(boolean inTick) {
        slots.incrementAndGet();
        if (inTick) slotsInTick.incrementAndGet();
    }

    /**
     * Gives the share of slots that fell in a tick (for example, 50 of 200 slots gives 25.0%).
     * Tick duty is summed tick time divided by the wall time since statStartNs, so 3 s of ticks
     * over 10 s reads 30.0%.
     */
    static String selfCheck() {
        long n = slots.get();
        long elapsed = System.nanoTime() - statStartNs;
        double duty = elapsed > 0 ? totalServerTickNs.get() * 100.0 / elapsed : 0;
        return String.format(java.util.Locale.ROOT,
                "reads %.1f%% of %d slots, tick duty %.1f%%",
                n > 0 ? slotsInTick.get() * 100.0 / n : 0, n, duty);
    }

    static {
        for (int i = 0; i < WINDOW_COUNT; i++) {
            windows[i] = new Window();
        }
    }

    private WhoTracker() {}

    public static void noteServerTick(long tickDurationNs) {
        totalServerTickNs.addAndGet(tickDurationNs);
    }

    /**
     * compareAndSet lets only the first error log and set OmgOpt.who to false. reset does not
     * clear errorLogged, so later errors stay silent.
     */
    public static void noteError(Throwable ex) {
        if (errorLogged.compareAndSet(false, true)) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG who] error in who tracker, disabling: {}", ex.toString());
            OmgOpt.who = false;
        }
    }

    /**
     * Counts owner keys plus their method keys over all twelve windows; one window with 2 owners
     * of 3 methods each gives 8. recordSample calls it while holding LOCK, because it reads the
     * same maps that record writes.
     */
    public static int countTotalKeys() {
        int count = 0;
        for (Window win : windows) {
            count += win.modStats.size();
            for (ModStat ms : win.modStats.values()) {
                count += ms.topMethods.size();
            }
        }
        return count;
    }

    public static final String FUNCTIONS_LABEL = "datapack functions";

    private static final String OWN_LABEL = "structure_omg_optimization";

    /**
     * Uses the current OmgOpt.whoFunctions setting to choose between the datapack-function view
     * and the plain per-owner view.
     */
    public static String[] identifyCulprit(StackTraceElement[] st) {
        return identifyCulprit(st, OmgOpt.whoFunctions);
    }

    private static boolean isFunctionScope(String cls, String method) {
        return "net.minecraft.server.ServerFunctionManager".equals(cls)
                && (method.equals("execute") || method.startsWith("execute$"));
    }

    // Returns {owner, method} for the frame most likely responsible for the sampled stack.
    public static String[] identifyCulprit(StackTraceElement[] st, boolean functions) {
        if (st == null || st.length == 0) return new String[]{"(empty stack)", "-"};
        String culprit = null, culpritMethod = null;
        String firstMinecraftMethod = null;
        String ownMethod = null;
        String innerMod = null, innerModMethod = null;
        boolean scopeSeen = false;
        String scopeMethod = null;
        for (StackTraceElement f : st) {
            if (f == null) continue;
            String cls = f.getClassName();
            if (isFunctionScope(cls, f.getMethodName())) {
                String method = innerMod != null ? innerMod + ":" + innerModMethod
                        : firstMinecraftMethod != null ? firstMinecraftMethod : "ServerFunctionManager.execute";
                if (functions) {
                    return new String[]{FUNCTIONS_LABEL, method};
                }
                // This branch is reached only when functions is false, so a scope frame is only
                // noted and is used later as a "minecraft" fallback.
                scopeSeen = true;
                scopeMethod = method;
                continue;
            }
            if (TickWatch.generic(cls)) continue;
            if (TickWatch.isOwnFrame(f)) {
                if (ownMethod == null) ownMethod = TickWatch.name(f);
                continue;
            }
            String o = TickWatch.owner(f);
            if (o.isEmpty() || o.equals("minecraft")) {
                if (o.equals("minecraft") && firstMinecraftMethod == null) {
                    firstMinecraftMethod = TickWatch.name(f);
                }
                continue;
            }
            if (!functions) {
                culprit = o; culpritMethod = TickWatch.name(f); break;
            }
            if (innerMod == null) {
                innerMod = o; innerModMethod = TickWatch.name(f);
            }
        }
        // Fallback order when no frame won outright: the remembered mod frame, then the function
        // scope, then this project's own frame, then the first Minecraft frame, then "(JDK only)".
        if (culprit == null && innerMod != null) { culprit = innerMod; culpritMethod = innerModMethod; }
        if (culprit == null && scopeSeen) { culprit = "minecraft"; culpritMethod = scopeMethod; }
        if (culprit == null) {
            if (ownMethod != null) {
                culprit = OWN_LABEL;
                culpritMethod = ownMethod;
            } else if (firstMinecraftMethod != null) {
                culprit = "minecraft";
                culpritMethod = firstMinecraftMethod;
            } else {
                culprit = "(JDK only)";
                culpritMethod = "-";
            }
        }
        return new String[]{culprit, culpritMethod};
    }

    /**
     * costNs and the sample count are added before the empty-stack check, so overhead covers every
     * sampling attempt. The culprit is resolved outside the lock to keep the locked section short.
     */
    public static void recordSample(StackTraceElement[] st, long costNs) {
        totalOverheadNs.addAndGet(costNs);
        totalSamplesSeen.incrementAndGet();

        if (st == null || st.length == 0) return;

        String[] c = identifyCulprit(st);
        String culprit = c[0], culpritMethod = c[1];

        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            // Rotate to the next ring slot once the current window has spanned its time.
            Window w = windows[currentWindowIdx];
            // A slot with startMs 0 is started by its first sample. Once 300,000 ms or more have
            // passed since its start, the ring moves on by exactly one slot and clears it.
            // Whatever that slot held, now about an hour old, is dropped, even after a long gap
            // with no samples.
            if (w.startMs == 0L) {
                w.startMs = now;
            } else if (now - w.startMs >= WINDOW_SPAN_MS) {
                currentWindowIdx = (currentWindowIdx + 1) % WINDOW_COUNT;
                w = windows[currentWindowIdx];
                w.clear();
                w.startMs = now;
            }

            int keyCount = countTotalKeys();
            w.record(culprit, culpritMethod, keyCount);
        }
    }

    /**
     * Merges an owner's counts across windows for reporting; methods are capped at 64 distinct
     * names, and new names beyond that are dropped.
     */
    static final class AggregatedMod {
        long samples = 0;
        final Map<String, Integer> methods = new HashMap<>();
        void addMethod(String method, int count) {
            if (methods.size() < 64 || methods.containsKey(method)) {
                methods.merge(method, count, Integer::sum);
            }
        }
        String topMethod() {
            if (methods.isEmpty() || methods.size() == 0) return null;
            return methods.entrySet().stream()
                    .max(Comparator.comparingInt(Map.Entry::getValue))
                    .map(Map.Entry::getKey)
                    .orElse(null);
        }
        /**
         * Sorts methods by descending count and joins at most three names with ", ", giving "-"
         * when there are none.
         */
        String top3Methods() {
            if (methods.isEmpty()) return "-";
            List<Map.Entry<String, Integer>> list = new ArrayList<>(methods.entrySet());
            list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            StringBuilder sb = new StringBuilder();
            int limit = Math.min(3, list.size());
            for (int i = 0; i < limit; i++) {
                if (i > 0) sb.append(", ");
                sb.append(list.get(i).getKey());
            }
            return sb.toString();
        }
    }

    /**
     * Windows with startMs 0 or started more than an hour ago are skipped. windowSec runs from the
     * oldest included start to now, with a floor of 1 s. The top eight owners are listed, each as
     * a percentage of included samples with its single most-hit method; 30 of 120 samples prints
     * 25.0%. Overhead uses the all-time counters rather than only the included windows.
     */
    public static String singleLineSummary() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            long activeSamples = 0;
            long oldestStart = now;
            Map<String, AggregatedMod> agg = new HashMap<>();
            for (Window w : windows) {
                if (w.startMs <= 0 || now - w.startMs > 60 * 60_000L) continue;
                activeSamples += w.totalSamples;
                oldestStart = Math.min(oldestStart, w.startMs);
                for (Map.Entry<String, ModStat> e : w.modStats.entrySet()) {
                    AggregatedMod am = agg.computeIfAbsent(e.getKey(), k -> new AggregatedMod());
                    am.samples += e.getValue().samples;
                    for (Map.Entry<String, Integer> me : e.getValue().topMethods.entrySet()) {
                        am.addMethod(me.getKey(), me.getValue());
                    }
                }
            }
            if (activeSamples == 0) return "[Structure OMG who] no samples yet";
            long windowSec = Math.max(1, (now - oldestStart) / 1000);
            long tickNs = totalServerTickNs.get();
            double overheadPct = tickNs > 0 ? totalOverheadNs.get() * 100.0 / tickNs : 0;
            List<Map.Entry<String, AggregatedMod>> sorted = new ArrayList<>(agg.entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue().samples, a.getValue().samples));
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(java.util.Locale.ROOT,
                    "[Structure OMG who] window %ds, %d samples (overhead %.2f%%) | ",
                    windowSec, activeSamples, overheadPct));
            int limit = Math.min(8, sorted.size());
            for (int i = 0; i < limit; i++) {
                if (i > 0) sb.append(", ");
                Map.Entry<String, AggregatedMod> entry = sorted.get(i);
                String mod = entry.getKey();
                AggregatedMod m = entry.getValue();
                double pct = m.samples * 100.0 / activeSamples;
                sb.append(String.format(java.util.Locale.ROOT, "%.1f%% %s", pct, mod));
                String topMethod = m.topMethod();
                if (topMethod != null) {
                    sb.append(" (").append(topMethod).append(")");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Collects windows the same way as singleLineSummary, but writes a header line that includes
     * the sampling interval and the selfCheck figures. It then writes one numbered line per top
     * owner, up to eight, showing its sample count and its top three methods.
     */
    public static List<String> report() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            long activeSamples = 0;
            long oldestStart = now;
            Map<String, AggregatedMod> agg = new HashMap<>();
            for (Window w : windows) {
                if (w.startMs <= 0 || now - w.startMs > 60 * 60_000L) continue;
                activeSamples += w.totalSamples;
                oldestStart = Math.min(oldestStart, w.startMs);
                for (Map.Entry<String, ModStat> e : w.modStats.entrySet()) {
                    AggregatedMod am = agg.computeIfAbsent(e.getKey(), k -> new AggregatedMod());
                    am.samples += e.getValue().samples;
                    for (Map.Entry<String, Integer> me : e.getValue().topMethods.entrySet()) {
                        am.addMethod(me.getKey(), me.getValue());
                    }
                }
            }
            List<String> lines = new ArrayList<>();
            if (activeSamples == 0) {
                lines.add("[Structure OMG who] no samples yet");
                return lines;
            }
            long windowSec = Math.max(1, (now - oldestStart) / 1000);
            long tickNs = totalServerTickNs.get();
            double overheadPct = tickNs > 0 ? totalOverheadNs.get() * 100.0 / tickNs : 0;
            lines.add(String.format(java.util.Locale.ROOT,
                    "[Structure OMG who] window %ds, %d samples (interval %d ms, overhead %.2f%%, %s)",
                    windowSec, activeSamples, OmgOpt.whoIntervalMs, overheadPct, selfCheck()));
            List<Map.Entry<String, AggregatedMod>> sorted = new ArrayList<>(agg.entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue().samples, a.getValue().samples));
            int limit = Math.min(8, sorted.size());
            for (int i = 0; i < limit; i++) {
                Map.Entry<String, AggregatedMod> entry = sorted.get(i);
                double pct = entry.getValue().samples * 100.0 / activeSamples;
                lines.add(String.format(java.util.Locale.ROOT,
                        "%d. %s: %.1f%% (%d samples) | %s",
                        i + 1, entry.getKey(), pct, entry.getValue().samples, entry.getValue().top3Methods()));
            }
            return lines;
        }
    }

    /**
     * Counts only samples stored under FUNCTIONS_LABEL. Those exist only for samples taken while
     * the function view was on, so the share reflects that mode's periods. For example, 40 of 160
     * active samples reads 25.0%.
     */
    public static String functionSampleLine() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            long active = 0, fn = 0;
            for (Window w : windows) {
                if (w.startMs <= 0 || now - w.startMs > 60 * 60_000L) continue;
                active += w.totalSamples;
                ModStat ms = w.modStats.get(FUNCTIONS_LABEL);
                if (ms != null) fn += ms.samples;
            }
            if (active == 0) return "[Structure OMG who] sampler: no samples yet";
            return String.format(java.util.Locale.ROOT,
                    "[Structure OMG who] sampler: %.1f%% of %d active samples were inside datapack functions; exact wall time per function:",
                    fn * 100.0 / active, active);
        }
    }

    /**
     * Clears every window, restarts the ring at slot 0, zeroes all counters and restarts the
     * selfCheck clock. It runs under LOCK so that no sample lands in a half-cleared ring.
     */
    public static void reset() {
        synchronized (LOCK) {
            for (Window w : windows) w.clear();
            currentWindowIdx = 0;
            totalOverheadNs.set(0);
            totalServerTickNs.set(0);
            totalSamplesSeen.set(0);
            slots.set(0);
            slotsInTick.set(0);
            statStartNs = System.nanoTime();
        }
    }

    /**
     * Returns 0 until any tick time has been noted, which avoids dividing by zero; 2 ms of
     * sampling over 1,000 ms of ticks gives 0.2.
     */
    public static double measuredOverheadPercent() {
        long tickNs = totalServerTickNs.get();
        return tickNs > 0 ? totalOverheadNs.get() * 100.0 / tickNs : 0;
    }

    /**
     * Counts every recordSample call since the last reset, including calls with empty stacks that
     * were never charged to an owner.
     */
    public static long totalSamples() { return totalSamplesSeen.get(); }
}
