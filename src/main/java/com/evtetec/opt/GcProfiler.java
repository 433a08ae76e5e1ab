/*
 * Collects garbage-collector statistics for one profiling run on a Minecraft server and turns them
 * into per-tick notes, periodic memory snapshots, a live status line, and text and JSON reports
 * with tuning advice. start() resets all shared static state and attaches a listener to every
 * collector bean that emits JMX notifications, and stop() removes them again. Each notification is
 * summed into a GcEvent and sent through recordEvent(), which splits stop-the-world pauses from
 * concurrent collector cycles. The atomic counters and the GC_LOCK-guarded lists it fills are what
 * the reporting methods read. tickHead() must run before getTickGcSummary() for each tick, and
 * snapshot() consumes a window each time it is called.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.sun.management.ThreadMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import net.minecraft.server.MinecraftServer;

/**
 * GC profiler for Minecraft servers.
 * Listens to JMX GC notifications and tracks pauses, concurrent cycles, allocation rates,
 * pause percentage, and produces GC tuning advice.
 */
public final class GcProfiler {

    /**
     * Caps for the lists kept under GC_LOCK: the longest pauses above 10 ms, the longest
     * concurrent cycles, and the newest pauses used to name a pause inside a tick.
     */
    private static final int MAX_WORST_GC = 30;
    private static final int MAX_WORST_CYCLES = 5;
    private static final int MAX_RECENT_GC = 64;

    /**
     * heapBeforeMb and heapAfterMb are summed over every memory pool in the notification and
     * truncated to whole MB, so freedMb comes from the truncated values and is clamped at zero.
     * timestampNs is taken when the event is recorded, not when the collection began.
     */
    public record GcEvent(
            long timestampNs,
            String gcName,
            String action,
            String cause,
            long durationMs,
            long heapBeforeMb,
            long heapAfterMb,
            long freedMb,
            boolean isMajor,
            boolean concurrent) { }

    /**
     * Volatile because JMX listener threads read it outside the class lock, so events that arrive
     * after stop() are dropped.
     */
    private static volatile boolean active = false;
    private static long startNanos = 0;
    /**
     * Total pause time at the start of the current tick, so getTickGcSummary() can subtract it to
     * find the pause time added during that tick.
     */
    private static long headGcTimeMs = 0;

    // Aggregates
    private static final AtomicLong totalGcCount = new AtomicLong();
    /**
     * Pause counters only: concurrent cycles never reach these, and totalGcCount always equals
     * youngCount plus oldCount.
     */
    private static final AtomicLong totalGcTimeMs = new AtomicLong();
    private static final AtomicLong youngCount = new AtomicLong();
    private static final AtomicLong youngTimeMs = new AtomicLong();
    private static final AtomicLong youngMaxMs = new AtomicLong();
    private static final AtomicLong oldCount = new AtomicLong();
    private static final AtomicLong oldTimeMs = new AtomicLong();
    private static final AtomicLong oldMaxMs = new AtomicLong();
    /**
     * Bytes freed, summed over pauses and concurrent cycles alike. Reports divide this by session
     * length as an estimate of allocation churn.
     */
    private static final AtomicLong totalFreedBytes = new AtomicLong();

    // Concurrent-collector cycles - ZGC/Shenandoah: long, freeing, and NOT tick freezes
    private static final AtomicLong cycleCount = new AtomicLong();
    /**
     * cycleMaxMs, like youngMaxMs and oldMaxMs, only grows, and it is raised through updateMax()
     * so that concurrent listener threads cannot lose a larger value.
     */
    private static final AtomicLong cycleTimeMs = new AtomicLong();
    private static final AtomicLong cycleMaxMs = new AtomicLong();

    // Recent window tracking for allocation/freed velocity
    private static long prevWindowYoungCount = 0, prevWindowYoungMs = 0, prevWindowOldCount = 0, prevWindowOldMs = 0;
    /**
     * Counter values seen at the previous snapshot(). Each snapshot() reports the difference and
     * then stores the new values, so every window is measured from the call before it.
     */
    private static long prevWindowFreedBytes = 0;
    private static long prevWindowCycleCount = 0, prevWindowCycleMs = 0;

    // Allocation velocity tracking (Allocated bytes/sec)
    private static long prevServerAllocBytes = -1;
    /**
     * A value of -1 means there is no baseline, because allocation counting is off or failed. The
     * first snapshot() then reports NaN and only sets the baseline.
     */
    private static long prevJvmAllocBytes = -1;

    /**
     * Old-generation pool usage in MB at start() and at the latest snapshot() or stop(). A value
     * of -1 means no matching pool was found, and the trend line of the report is then left out.
     */
    private static long initialOldGenMb = -1;
    private static long latestOldGenMb = -1;

    /**
     * Parallel lists: index i of the listener list belongs to index i of the emitter list, and
     * stop() relies on that pairing to detach each listener from its own bean.
     */
    private static final List<NotificationEmitter> registeredEmitters = new CopyOnWriteArrayList<>();
    private static final List<NotificationListener> registeredListeners = new CopyOnWriteArrayList<>();

    /**
     * Kept sorted longest first, so index 0 is the worst entry and the last index is the one
     * replaced or dropped.
     */
    private static final List<GcEvent> worstGcEvents = new ArrayList<>();
    private static final List<GcEvent> worstCycles = new ArrayList<>();
    /**
     * Bounded FIFO of the newest pauses, oldest at the head. Concurrent cycles are never added.
     */
    private static final Deque<GcEvent> recentEvents = new ArrayDeque<>();
    /**
     * Guards the three event collections, which are plain non-thread-safe types written by
     * listener threads and read by report methods.
     */
    private static final Object GC_LOCK = new Object();

    private GcProfiler() { }

    public static boolean active() {
        return active;
    }

    /**
     * Synchronized with stop() so that a reset and a detach never interleave. The counters are
     * cleared before the listeners are attached, so a run never starts with values from the
     * previous run.
     */
    public static synchronized void start(MinecraftServer server) {
        active = true;
        startNanos = System.nanoTime();
        headGcTimeMs = 0;
        totalGcCount.set(0);
        totalGcTimeMs.set(0);
        youngCount.set(0);
        youngTimeMs.set(0);
        youngMaxMs.set(0);
        oldCount.set(0);
        oldTimeMs.set(0);
        oldMaxMs.set(0);
        totalFreedBytes.set(0);
        cycleCount.set(0);
        cycleTimeMs.set(0);
        cycleMaxMs.set(0);

        // These window baselines are set back to zero together with the counters, so the first
        // snapshot() window starts at this run's start.
        prevWindowYoungCount = 0;
        prevWindowYoungMs = 0;
        prevWindowOldCount = 0;
        prevWindowOldMs = 0;
        prevWindowFreedBytes = 0;
        prevWindowCycleCount = 0;
        prevWindowCycleMs = 0;

        // Cleared under the lock because a listener from an earlier run may still be writing to
        // these lists.
        synchronized (GC_LOCK) {
            worstGcEvents.clear();
            worstCycles.clear();
            recentEvents.clear();
        }

        registeredEmitters.clear();
        registeredListeners.clear();

        // Capture initial heap stats
        initialOldGenMb = queryOldGenMb();
        latestOldGenMb = initialOldGenMb;

        // Read server tick thread allocated bytes baseline
        try {
            // Uses the com.sun.management ThreadMXBean, which adds per-thread allocation counters.
            // The cast throws on a JVM without it, and the catch then sets both baselines to -1.
            ThreadMXBean tb = (ThreadMXBean) ManagementFactory.getThreadMXBean();
            if (tb.isThreadAllocatedMemorySupported() && tb.isThreadAllocatedMemoryEnabled()) {
                // The baseline is read for the calling thread. snapshot() also reads
                // Thread.currentThread(), so the delta belongs to one thread only when both
                // methods run on that same thread.
                prevServerAllocBytes = tb.getThreadAllocatedBytes(Thread.currentThread().getId());
                prevJvmAllocBytes = queryTotalJvmAllocatedBytes(tb);
            }
        } catch (Throwable ignored) {
            prevServerAllocBytes = -1;
            prevJvmAllocBytes = -1;
        }

        // Register JMX GC notification listeners
        try {
            List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcBean : gcBeans) {
                // Only beans that are NotificationEmitters can push events. A collector bean that
                // is not one is not watched, and its collections never reach the counters.
                if (gcBean instanceof NotificationEmitter emitter) {
                    NotificationListener listener = (notification, handback) -> {
                        if (!active) return; // After stop() there are no events for the previous run
                        // Only standard GC notifications are handled (the type that
                        // GarbageCollectionNotificationInfo defines). Any other notification the
                        // bean emits is ignored.
                        if ("com.sun.management.gc.notification".equals(notification.getType())) {
                            handleGcNotification(notification);
                        }
                    };
                    // Added with no filter and no handback, so the pair of emitter and listener is
                    // enough to remove it later.
                    emitter.addNotificationListener(listener, null, null);
                    registeredEmitters.add(emitter);
                    registeredListeners.add(listener);
                }
            }
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[omgopt] JMX GC notification listener setup failed: {}", t.toString());
        }
    }

    /**
     * Clearing active first makes any listener that is still in flight return at once, even before
     * its removal below has finished.
     */
    public static synchronized void stop() {
        active = false;
        // Each removal has its own try, so one bean that fails does not keep the rest attached.
        for (int i = 0; i < registeredEmitters.size(); i++) {
            try {
                registeredEmitters.get(i).removeNotificationListener(registeredListeners.get(i));
            } catch (Throwable ignored) { }
        }
        registeredEmitters.clear();
        registeredListeners.clear();
        
        // Final physical old gen estimation
        latestOldGenMb = queryOldGenMb();
    }

    /**
     * Reads the open-type data of a GC notification field by field. Any cast or lookup that fails
     * ends in the catch at the end, so a malformed notification is dropped without changing any
     * counter.
     */
    private static void handleGcNotification(Notification notification) {
        try {
            Object userData = notification.getUserData();
            // The GC notification payload is a CompositeData with gcName, gcAction, gcCause and a
            // nested gcInfo. Any other payload is skipped.
            if (!(userData instanceof CompositeData cd)) return;

            String gcName = (String) cd.get("gcName");
            String gcAction = (String) cd.get("gcAction");
            String gcCause = (String) cd.get("gcCause");

            CompositeData gcInfo = (CompositeData) cd.get("gcInfo");
            // Duration is in whole milliseconds. Without gcInfo it is 0, and the heap totals below
            // stay 0 as well.
            long durationMs = gcInfo != null ? ((Number) gcInfo.get("duration")).longValue() : 0;

            // Accumulate footprint data from GcInfo before/after usages of all memory pools
            long beforeTotal = 0;
            long afterTotal = 0;
            if (gcInfo != null) {
                Object beforeObj = gcInfo.get("memoryUsageBeforeGc");
                if (beforeObj instanceof TabularData td) {
                    for (Object row : td.values()) {
                        if (row instanceof CompositeData rowCd) {
                            CompositeData usage = (CompositeData) rowCd.get("value");
                            if (usage != null) {
                                // Each row of the tabular data maps a pool name to a MemoryUsage.
                                // Summing "used" over all rows gives the total footprint of every
                                // pool, heap and non-heap, before the collection.
                                beforeTotal += ((Number) usage.get("used")).longValue();
                            }
                        }
                    }
                }
                Object afterObj = gcInfo.get("memoryUsageAfterGc");
                if (afterObj instanceof TabularData td) {
                    for (Object row : td.values()) {
                        if (row instanceof CompositeData rowCd) {
                            CompositeData usage = (CompositeData) rowCd.get("value");
                            if (usage != null) {
                                afterTotal += ((Number) usage.get("used")).longValue();
                            }
                        }
                    }
                }
            }

            // The right shift by 20 divides by 1,048,576 and truncates. For example, 3,670,016
            // bytes become 3 MB, not 3.5.
            long beforeMb = beforeTotal >> 20;
            long afterMb = afterTotal >> 20;
            // Freed bytes are measured in full bytes before truncation and clamped at zero,
            // because the footprint can grow during a concurrent collection.
            long freedBytes = Math.max(0, beforeTotal - afterTotal);

            recordEvent(gcName, gcAction, gcCause, durationMs, beforeMb, afterMb, freedBytes);

        } catch (Throwable ignored) { }
    }

    /**
     * Package-private so reports can be driven without JMX. A null name, action or cause is stored
     * as "GC", "" or "Unknown", but the concurrency and major checks see the raw values.
     */
    static void recordEvent(String gcName, String gcAction, String gcCause,
                            long durationMs, long beforeMb, long afterMb, long freedBytes) {
        // Classification uses only the name: for example "ZGC Cycles" or "G1 Concurrent GC" counts
        // as a concurrent cycle, while "ZGC Pauses" does not.
        boolean concurrent = isConcurrentCycle(gcName);
        boolean isMajor = isMajorGc(gcName, gcAction);
        // Freed memory is counted before the branch, so cycles add to the reclaimed total even
        // though they are not counted as pauses.
        totalFreedBytes.addAndGet(freedBytes);

        GcEvent event = new GcEvent(
                System.nanoTime(),
                gcName != null ? gcName : "GC",
                gcAction != null ? gcAction : "",
                gcCause != null ? gcCause : "Unknown",
                durationMs, beforeMb, afterMb,
                Math.max(0, beforeMb - afterMb),
                isMajor, concurrent);

        if (concurrent) {
            // A concurrent-collector cycle runs beside the game; it is tracked apart from the pauses
            cycleCount.incrementAndGet();
            cycleTimeMs.addAndGet(durationMs);
            updateMax(cycleMaxMs, durationMs);

            // Sorting after each insert keeps the list longest first, and the loop then drops the
            // shortest entries until five are left.
            synchronized (GC_LOCK) {
                worstCycles.add(event);
                worstCycles.sort((a, b) -> Long.compare(b.durationMs(), a.durationMs()));
                while (worstCycles.size() > MAX_WORST_CYCLES) {
                    worstCycles.remove(worstCycles.size() - 1);
                }
            }
            // The early return keeps cycle time out of every pause counter, the recent deque and
            // the worst-pause list.
            return;
        }

        totalGcCount.incrementAndGet();
        totalGcTimeMs.addAndGet(durationMs);

        // With no major markers in the name or action, a pause is counted as young. For example,
        // "G1 Young Generation" with action "end of minor GC" is young, while "G1 Old Generation"
        // is major because the name contains "old".
        if (isMajor) {
            oldCount.incrementAndGet();
            oldTimeMs.addAndGet(durationMs);
            updateMax(oldMaxMs, durationMs);
        } else {
            youngCount.incrementAndGet();
            youngTimeMs.addAndGet(durationMs);
            updateMax(youngMaxMs, durationMs);
        }

        synchronized (GC_LOCK) {
            // Drops the oldest entry first, so the deque never holds more than 64 events.
            if (recentEvents.size() >= MAX_RECENT_GC) {
                recentEvents.pollFirst();
            }
            recentEvents.addLast(event);

            // Pauses of 10 ms or less never enter the worst list. The text report then says "none
            // above 10 ms" when the list is empty.
            if (durationMs > 10) {
                if (worstGcEvents.size() < MAX_WORST_GC) {
                    worstGcEvents.add(event);
                    worstGcEvents.sort((a, b) -> Long.compare(b.durationMs(), a.durationMs()));
                } else if (durationMs > worstGcEvents.get(worstGcEvents.size() - 1).durationMs()) {
                    worstGcEvents.remove(worstGcEvents.size() - 1);
                    worstGcEvents.add(event);
                    worstGcEvents.sort((a, b) -> Long.compare(b.durationMs(), a.durationMs()));
                }
            }
        }
    }

    /**
     * A substring match on the collector's bean name, ignoring case. A null name counts as not
     * concurrent.
     */
    static boolean isConcurrentCycle(String name) {
        String n = name != null ? name.toLowerCase(Locale.ROOT) : "";
        return n.contains("cycles") || n.contains("concurrent");
    }

    /**
     * Takes the space-separated list of all collector names, so any ZGC or Shenandoah bean marks
     * the whole collector as concurrent.
     */
    static boolean isConcurrentCollector(String names) {
        String n = names != null ? names.toLowerCase(Locale.ROOT) : "";
        return n.contains("zgc") || n.contains("shenandoah");
    }

    /**
     * True if the action says major or full, or the name contains any of the generation words. Any
     * one match is enough.
     */
    private static boolean isMajorGc(String name, String action) {
        String n = name != null ? name.toLowerCase(Locale.ROOT) : "";
        String a = action != null ? action.toLowerCase(Locale.ROOT) : "";
        return a.contains("major") || a.contains("full") ||
                n.contains("major") || n.contains("old") || n.contains("full") ||
                n.contains("marksweep") || n.contains("global");
    }

    private static void updateMax(AtomicLong max, long val) {
        long prev;
        // Compare-and-set loop: it ends when the stored maximum is already at least val, or when
        // this thread installs val. A lost race only repeats the loop.
        while (val > (prev = max.get()) && !max.compareAndSet(prev, val)) { }
    }

    // ─────────────────────────────────────
    //  Per-Tick GC Summary
    // ─────────────────────────────────────

    public static void tickHead() {
        // Stores the running pause total, so the next getTickGcSummary() sees only the pause time
        // added after this call.
        headGcTimeMs = totalGcTimeMs.get();
    }

    /**
     * Returns null when no pause time was added since tickHead(). Otherwise it describes the first
     * recent pause whose timestamp lies from 20 ms before the tick start to 10 ms after its end,
     * searching oldest first.
     */
    public static String getTickGcSummary(long tickStartNs, long tickEndNs) {
        long elapsedGcMs = totalGcTimeMs.get() - headGcTimeMs;
        if (elapsedGcMs <= 0) return null;

        synchronized (GC_LOCK) {
            for (GcEvent ev : recentEvents) {
                // The window is wider than the tick because an event is stamped when its
                // notification is handled, which can be slightly before or after the tick's own
                // timestamps.
                if (ev.timestampNs() >= tickStartNs - 20_000_000L && ev.timestampNs() <= tickEndNs + 10_000_000L) {
                    return String.format(Locale.ROOT, "GC pause %d ms (%s: %s, freed %d MB)",
                            ev.durationMs(), ev.gcName(), ev.cause(), ev.freedMb());
                }
            }
        }
        // When no stored event falls in the window, only the added total is shown. For example, 0
        // ms before and 27 ms now gives "GC pause 27 ms".
        return String.format(Locale.ROOT, "GC pause %d ms", elapsedGcMs);
    }

    // ─────────────────────────────────────
    //  Live Metrics
    // ─────────────────────────────────────

    public record MemorySnapshot(
            long heapUsedMb, long heapCommittedMb, long heapMaxMb,
            long youngUsedMb, long oldUsedMb,
            long nonHeapUsedMb,
            long directBufferMb, long directBufferCount,
            long windowYoungGcN, long windowYoungGcMs,
            long windowOldGcN, long windowOldGcMs,
            long windowFreedMb,
            double serverAllocMbS, double jvmAllocMbS,
            long windowCycleN, long windowCycleMs) { }

    /**
     * Reads heap, pool and direct-buffer usage and returns counter deltas since the previous call.
     * It also moves every window baseline forward, so two callers would split the windows between
     * them.
     */
    public static MemorySnapshot snapshot(long nowNanos) {
        long heapUsed = 0, heapCommitted = 0, heapMax = 0, nonHeapUsed = 0;
        long youngUsed = 0, oldUsed = 0;
        try {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            heapUsed = heap.getUsed() >> 20;
            heapCommitted = heap.getCommitted() >> 20;
            // getMax() returns -1 when no maximum is defined, and -1 shifted right by 20 stays -1,
            // so heapMaxMb can be -1.
            heapMax = heap.getMax() >> 20;

            MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            nonHeapUsed = nonHeap.getUsed() >> 20;

            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                String name = pool.getName().toLowerCase(Locale.ROOT);
                MemoryUsage usage = pool.getUsage();
                long u = usage != null ? usage.getUsed() >> 20 : 0;
                // Pools are grouped by name. For example, G1's "G1 Eden Space" and "G1 Survivor
                // Space" count as young and "G1 Old Gen" as old, while a pool matching neither
                // group is left out of both sums.
                if (name.contains("eden") || name.contains("survivor")) {
                    youngUsed += u;
                } else if (name.contains("old") || name.contains("tenured") || name.contains("zheap") || name.contains("shenandoah")) {
                    oldUsed += u;
                }
            }
            // Also moves the end of the old-generation trend, so diagnosticText() reports growth
            // up to the latest snapshot.
            latestOldGenMb = oldUsed;
        } catch (Throwable ignored) { }

        long directMb = 0;
        long directCount = 0;
        try {
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                // Only the JVM's "direct" buffer pool is read. Other pools, such as "mapped", stay
                // out of this figure.
                if ("direct".equalsIgnoreCase(pool.getName())) {
                    directMb = pool.getMemoryUsed() >> 20;
                    directCount = pool.getCount();
                }
            }
        } catch (Throwable ignored) { }

        // Window deltas for reporting tick window stats
        long curYoungN = youngCount.get();
        long curYoungMs = youngTimeMs.get();
        long curOldN = oldCount.get();
        long curOldMs = oldTimeMs.get();
        long curFreedBytes = totalFreedBytes.get();
        long curCycleN = cycleCount.get();
        long curCycleMs = cycleTimeMs.get();

        // Deltas from the previous call. For example, youngCount going from 120 to 135 gives a
        // window of 15 young pauses.
        long dYoungN = curYoungN - prevWindowYoungCount;
        long dYoungMs = curYoungMs - prevWindowYoungMs;
        long dOldN = curOldN - prevWindowOldCount;
        long dOldMs = curOldMs - prevWindowOldMs;
        long dFreedMb = (curFreedBytes - prevWindowFreedBytes) >> 20;
        long dCycleN = curCycleN - prevWindowCycleCount;
        long dCycleMs = curCycleMs - prevWindowCycleMs;

        // Baselines move forward even when the deltas are zero, so each pause is counted in
        // exactly one window.
        prevWindowYoungCount = curYoungN;
        prevWindowYoungMs = curYoungMs;
        prevWindowOldCount = curOldN;
        prevWindowOldMs = curOldMs;
        prevWindowFreedBytes = curFreedBytes;
        prevWindowCycleCount = curCycleN;
        prevWindowCycleMs = curCycleMs;

        // Compute thread allocation velocity (MB/sec)
        double serverAllocMbS = Double.NaN;
        double jvmAllocMbS = Double.NaN;
        try {
            ThreadMXBean tb = (ThreadMXBean) ManagementFactory.getThreadMXBean();
            if (tb.isThreadAllocatedMemorySupported() && tb.isThreadAllocatedMemoryEnabled()) {
                long curServerAlloc = tb.getThreadAllocatedBytes(Thread.currentThread().getId());
                // The first call after a missing baseline only records the baseline. Example: a
                // delta of 524,288,000 bytes is 500 MB, which divided by 10 gives 50.0 MB/s.
                if (prevServerAllocBytes >= 0) {
                    long deltaBytes = curServerAlloc - prevServerAllocBytes;
                    // Window is 10 seconds (200 ticks)
                    serverAllocMbS = (deltaBytes / (1024.0 * 1024.0)) / 10.0;
                }
                prevServerAllocBytes = curServerAlloc;

                long curJvmAlloc = queryTotalJvmAllocatedBytes(tb);
                // The JVM total sums only the threads alive now, so it can fall when threads exit.
                // A drop yields NaN instead of a negative rate.
                if (prevJvmAllocBytes >= 0 && curJvmAlloc >= prevJvmAllocBytes) {
                    long deltaBytes = curJvmAlloc - prevJvmAllocBytes;
                    jvmAllocMbS = (deltaBytes / (1024.0 * 1024.0)) / 10.0;
                }
                prevJvmAllocBytes = curJvmAlloc;
            }
        } catch (Throwable ignored) { }

        return new MemorySnapshot(
                heapUsed, heapCommitted, heapMax, youngUsed, oldUsed, nonHeapUsed,
                directMb, directCount, dYoungN, dYoungMs, dOldN, dOldMs, dFreedMb,
                serverAllocMbS, jvmAllocMbS, dCycleN, dCycleMs);
    }

    /**
     * Returns the usage of the first pool whose name matches old, tenured, zheap or shenandoah, in
     * whole MB, or -1 when none matches or the pool reports no usage.
     */
    private static long queryOldGenMb() {
        try {
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                String name = pool.getName().toLowerCase(Locale.ROOT);
                if (name.contains("old") || name.contains("tenured") || name.contains("zheap") || name.contains("shenandoah")) {
                    MemoryUsage usage = pool.getUsage();
                    return usage != null ? usage.getUsed() >> 20 : -1;
                }
            }
        } catch (Throwable ignored) { }
        return -1;
    }

    /**
     * Sums the bytes allocated by every live thread. Returns -1 when the array is null or the call
     * throws, which callers treat as having no baseline.
     */
    private static long queryTotalJvmAllocatedBytes(ThreadMXBean tb) {
        try {
            // Query allocation bytes of all live threads
            long[] ids = tb.getAllThreadIds();
            long[] bytes = tb.getThreadAllocatedBytes(ids);
            if (bytes == null) return -1;
            long total = 0;
            for (long b : bytes) {
                // Entries of -1 (a thread that is gone or not measured) and zeros are skipped, so
                // they never lower the total.
                if (b > 0) total += b;
            }
            return total;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Built from the live MXBeans and the current counters only, with no side effects on windows
     * or baselines. Old is -1 when no old pool is found.
     */
    public static String liveStatus() {
        long heapUsed = 0, heapMax = 0, oldMb = 0;
        try {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            heapUsed = heap.getUsed() >> 20;
            heapMax = heap.getMax() >> 20;
            oldMb = queryOldGenMb();
        } catch (Throwable ignored) {}

        long yN = youngCount.get();
        long yMs = youngTimeMs.get();
        long yMax = youngMaxMs.get();
        long oN = oldCount.get();
        long oMs = oldTimeMs.get();
        long oMax = oldMaxMs.get();
        long cN = cycleCount.get();

        // Integer average with a guard for zero pauses. For example, 45 ms over 4 pauses shows as
        // 11.
        long yAvg = yN > 0 ? yMs / yN : 0;

        String line = String.format(Locale.ROOT,
                "Heap %d/%d MB (Old %d MB) | GC pauses (the game stops): %d young (avg %d ms, max %d ms), %d old/major (%d ms in all, max %d ms)",
                heapUsed, heapMax, oldMb, yN, yAvg, yMax, oN, oMs, oMax);
        // The cycle part is added only when at least one concurrent cycle was recorded.
        if (cN > 0) {
            line += String.format(Locale.ROOT,
                    " | concurrent cycles (beside the game, not a stop): %d, longest %d ms",
                    cN, cycleMaxMs.get());
        }
        return line;
    }

    /**
     * Returns every collector bean name followed by a space, or an empty string when the beans
     * cannot be read.
     */
    private static String collectorNames() {
        StringBuilder names = new StringBuilder();
        try {
            for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
                names.append(b.getName()).append(' ');
            }
        } catch (Throwable ignored) {}
        return names.toString();
    }

    /**
     * Collects the collector names from the running JVM and passes them on to the package-private
     * form.
     */
    public static String diagnosticText(long sessionSec) {
        return diagnosticText(sessionSec, collectorNames());
    }

    /**
     * Builds the text report from the aggregates and sorted lists of the current run, with the
     * collector names passed in. Concurrent and pausing collectors get different labels, verdicts
     * and advice.
     */
    static String diagnosticText(long sessionSec, String names) {
        StringBuilder sb = new StringBuilder();
        // Decides the wording of the whole report, including whether old pauses are flagged as
        // full collections.
        boolean concurrentKind = isConcurrentCollector(names);

        long pauseN = totalGcCount.get();
        long pauseMs = totalGcTimeMs.get();
        long yN = youngCount.get();
        long yMs = youngTimeMs.get();
        long yMax = youngMaxMs.get();
        long oN = oldCount.get();
        long oMs = oldTimeMs.get();
        long oMax = oldMaxMs.get();
        // The longest single pause of either kind; 50 ms or more is flagged as longer than one
        // tick.
        long pauseMax = Math.max(yMax, oMax);
        long cN = cycleCount.get();
        long cMs = cycleTimeMs.get();
        long cMax = cycleMaxMs.get();
        long freedMb = totalFreedBytes.get() >> 20;

        // Pause time as a share of the session. For example, 12,000 ms over 600 s is 12,000 /
        // 600,000 × 100 = 2.00 %.
        double pausePct = sessionSec > 0 ? (pauseMs / (sessionSec * 1000.0)) * 100.0 : 0.0;
        double allocRateMbS = sessionSec > 0 ? freedMb / (double)sessionSec : 0.0;

        sb.append("=== RAM & GARBAGE COLLECTOR PROFILE ===\n");
        sb.append("Collector: ").append(names.isBlank() ? "unknown" : names.trim())
                .append(concurrentKind ? " (concurrent: its long cycles run BESIDE the game)" : "").append('\n');
        sb.append(String.format(Locale.ROOT, "GC pauses (the game stops): %d pauses, %d ms in all (%.2f%% of session time), longest %d ms %s\n",
                pauseN, pauseMs, pausePct, pauseMax,
                pauseMax >= 50 ? "[!] a pause longer than one tick" : "[OK]"));
        sb.append(String.format(Locale.ROOT, "  Young/minor pauses: %d, %d ms in all, avg %d ms, max %d ms\n",
                yN, yMs, yN > 0 ? yMs / yN : 0, yMax));
        // For a concurrent collector the old or major count holds the short pauses of its major
        // cycles, so the full-GC warning is shown only for other collectors.
        sb.append(String.format(Locale.ROOT, "  %s: %d, %d ms in all, max %d ms %s\n",
                concurrentKind ? "Old/major pauses (the short stops of a major cycle, NOT full collections)"
                               : "Old Gen (Full GC) pauses",
                oN, oMs, oMax, (!concurrentKind && oN > 0) ? "[!] FULL GC PAUSES OCCURRED" : ""));
        // A concurrent GC: its long cycles run next to the game and are reported apart from the pauses
        if (concurrentKind || cN > 0) {
            sb.append(String.format(Locale.ROOT,
                    "Concurrent cycles (collector work beside the game, NOT a freeze): %d cycle(s), %d ms of collector work in all, longest %d ms\n",
                    cN, cMs, cMax));
        }
        // JMX reports pauses in whole milliseconds and does not show allocation stalls: point to gc.log instead
        if (concurrentKind) {
            sb.append("  (JMX reports whole milliseconds: a pause under 1 ms shows as 0. An ALLOCATION STALL - the game waiting for free memory - is not in JMX: look for \"Allocation Stall\" in gc.log)\n");
        }
        sb.append(String.format(Locale.ROOT, "Memory Reclaimed: %d MB (approx. churn %.1f MB/s)\n", freedMb, allocRateMbS));

        // Old Gen trend
        if (initialOldGenMb >= 0 && latestOldGenMb >= 0) {
            // Growth above 400 MB is flagged only for pausing collectors. For example, 1,200 MB to
            // 1,700 MB is +500 MB and gets the leak warning.
            long growth = latestOldGenMb - initialOldGenMb;
            sb.append(String.format(Locale.ROOT, "Old Gen Baseline: %d MB -> %d MB (%+d MB) %s\n",
                    initialOldGenMb, latestOldGenMb, growth,
                    concurrentKind ? "[n/a] the heap pool of a concurrent collector includes garbage not collected yet: no leak verdict from this number"
                                   : (growth > 400 ? "[!] WARNING: High Old Gen growth (possible memory leak)" : "[OK] Normal")));
        }

        // Off-Heap Direct Buffers
        try {
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                if ("direct".equalsIgnoreCase(pool.getName())) {
                    sb.append(String.format(Locale.ROOT, "Direct Off-Heap Buffers: %d MB (%d buffers)\n",
                            pool.getMemoryUsed() >> 20, pool.getCount()));
                }
            }
        } catch (Throwable ignored) {}

        // The lock is held while both lists are read, so a listener cannot reorder them in the
        // middle of the report.
        synchronized (GC_LOCK) {
            // The pauses that froze the game
            if (!worstGcEvents.isEmpty()) {
                sb.append("\nWORST GC PAUSES (the game stopped for this long):\n");
                // Shows at most the ten longest of the thirty stored pauses.
                for (int i = 0; i < Math.min(10, worstGcEvents.size()); i++) {
                    GcEvent e = worstGcEvents.get(i);
                    sb.append(String.format(Locale.ROOT, "  #%d  %4d ms | %s | %s | Heap: %d -> %d MB (freed %d MB)\n",
                            i + 1, e.durationMs(), e.gcName(), e.cause(), e.heapBeforeMb(), e.heapAfterMb(), e.freedMb()));
                }
            } else {
                sb.append("\nWORST GC PAUSES: none above 10 ms.\n");
            }
            if (!worstCycles.isEmpty()) {
                sb.append("\nLONGEST CONCURRENT CYCLES (collector busy beside the game - NOT freezes):\n");
                for (int i = 0; i < worstCycles.size(); i++) {
                    GcEvent e = worstCycles.get(i);
                    sb.append(String.format(Locale.ROOT, "  #%d  %5d ms | %s | %s | Heap: %d -> %d MB (freed %d MB)\n",
                            i + 1, e.durationMs(), e.gcName(), e.cause(), e.heapBeforeMb(), e.heapAfterMb(), e.freedMb()));
                }
            }
        }

        // Tuning Optimization Advice
        sb.append("\nGC OPTIMIZATION & TUNING ADVICE:\n");
        // The pause share and churn computed above go straight into the advice, so the thresholds
        // there use the same numbers the report prints.
        List<String> advice = generateAdvice(names, concurrentKind, pausePct, oN, yMax, pauseMax, cN, cMax, allocRateMbS);
        for (String line : advice) {
            sb.append("  * ").append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The optimization verdicts of a diagnosis - pure numbers in, list of verdicts out.
     */
    static List<String> generateAdvice(String gcName, boolean concurrentKind, double pausePct, long oldPauses,
                                       long youngMaxMs, long pauseMaxMs, long cycleN, long cycleMaxMs,
                                       double churnMbS) {
        // For a pausing collector the verdicts are independent checks, and several can appear
        // together.
        List<String> advice = new ArrayList<>();
        // The concurrent branch always gives a pause verdict and the allocation-stall note, and
        // then returns before any advice for pausing collectors.
        if (concurrentKind) {
            // ZGC/Shenandoah: only a pause of a tick or longer points at the collector as a source of lag
            if (pauseMaxMs >= 50) {
                advice.add(String.format(Locale.ROOT,
                        "A GC pause of %d ms is unusual for a concurrent collector (its pauses are normally well under a millisecond). Usually the CPU was starved at that moment: look at the cpu column of the time series.",
                        pauseMaxMs));
            } else {
                advice.add(String.format(Locale.ROOT,
                        "[OK] GC pauses are NOT the cause of long ticks here: the longest pause was %d ms (JMX shows whole milliseconds, so a pause under 1 ms shows as 0).",
                        pauseMaxMs));
            }
            advice.add("The freeze a concurrent collector CAN cause is an allocation stall: the game waits for free memory when it allocates faster than a cycle frees it. JMX cannot count them: search gc.log (-Xlog:gc*:file=gc.log) for \"Allocation Stall\". No such line means none happened; if there are some, give the heap more room (-Xmx) or lower the allocation rate (view distance, fewer mods).");
            if (cycleN > 0 && churnMbS > 300) {
                advice.add(String.format(Locale.ROOT,
                        "High memory churn (%.0f MB/s) and the longest cycle lasted %d ms: cycles run back to back and compete with the game for CPU. A bigger heap makes cycles rarer; the long cycles are collector work, not time the game stood still.",
                        churnMbS, cycleMaxMs));
            }
            // Returns here, so G1 and Parallel tips and the healthy message never appear for ZGC
            // or Shenandoah.
            return advice;
        }
        // Any single old or major pause triggers this for a pausing collector, whatever its
        // length.
        if (oldPauses > 0) {
            advice.add("CRITICAL: Full GC pauses occurred! Full GCs freeze all threads. Increase -Xmx, reduce entity/chunk limits, or add -XX:InitiatingHeapOccupancyPercent=45.");
        }
        if (youngMaxMs > 60) {
            advice.add(String.format(Locale.ROOT,
                    "Young GC spikes reached %d ms (exceeds single 50 ms tick). Add -XX:MaxGCPauseMillis=20 to encourage smaller, more frequent evacuation windows.",
                    youngMaxMs));
        }
        if (pausePct > 4.0) {
            advice.add(String.format(Locale.ROOT,
                    "High overall GC pause time (%.1f%% of the session). A concurrent collector (-XX:+UseZGC, on Java 21-23 with -XX:+ZGenerational) removes long pauses, but in this project's 2026-10-18 measurements on a loaded server it raised the mean tick by 22-34 %%: test before switching.",
                    pausePct));
        }
        if (churnMbS > 300) {
            advice.add(String.format(Locale.ROOT,
                    "High memory churn (%.0f MB/s). Typical during heavy chunk generation or rapid flight; ensure structure caches and pre-bake are active.",
                    churnMbS));
        }
        // GarbageCollection collector choice tip
        String names = gcName != null ? gcName : "";
        // A case-sensitive match on the collector names. For example, "G1 Young Generation G1 Old
        // Generation " takes the G1 branch.
        if (names.contains("Parallel")) {
            advice.add("Parallel GC is in use. Parallel GC optimizes throughput at the cost of stop-the-world pauses. Switching to G1GC (-XX:+UseG1GC) strongly recommended for Minecraft.");
        } else if (names.contains("G1")) {
            advice.add("Recommended G1GC parameters: -XX:+UseG1GC -XX:MaxGCPauseMillis=20 -XX:+UnlockExperimentalVMOptions -XX:G1NewSizePercent=20 -XX:G1ReservePercent=15 -XX:SurvivorRatio=32");
        }
        // Because the G1 branch always adds a line, the healthy message appears only for a
        // collector named neither Parallel nor G1, and only when no threshold was crossed.
        if (advice.isEmpty()) {
            advice.add("GC performance is healthy: 0 Full GCs, low pause duration, normal allocation rate.");
        }
        return advice;
    }

    /**
     * Collects the collector names from the running JVM and passes them on to the package-private
     * form.
     */
    public static String diagnosticJson(long sessionSec) {
        return diagnosticJson(sessionSec, collectorNames());
    }

    /**
     * Builds the JSON by hand from the same counters as the text report. Strings go through esc(),
     * and numbers and booleans are written directly.
     */
    static String diagnosticJson(long sessionSec, String names) {
        StringBuilder sb = new StringBuilder("{");
        long pauseMs = totalGcTimeMs.get();
        long yN = youngCount.get();
        long yMs = youngTimeMs.get();
        long yMax = youngMaxMs.get();
        long oN = oldCount.get();
        long oMs = oldTimeMs.get();
        long oMax = oldMaxMs.get();
        long freedMb = totalFreedBytes.get() >> 20;

        sb.append("\"collector\":\"").append(esc(names.trim())).append("\",");
        sb.append("\"concurrentCollector\":").append(isConcurrentCollector(names)).append(',');
        sb.append("\"totalPauseMs\":").append(pauseMs).append(',');
        // totalCollections counts pauses only (young plus old), and concurrent cycles appear only
        // under "cycles".
        sb.append("\"totalCollections\":").append(yN + oN).append(',');
        sb.append("\"pauses\":{\"count\":").append(yN + oN).append(",\"timeMs\":").append(pauseMs)
                .append(",\"maxMs\":").append(Math.max(yMax, oMax)).append("},");
        sb.append("\"cycles\":{\"count\":").append(cycleCount.get()).append(",\"timeMs\":")
                .append(cycleTimeMs.get()).append(",\"maxMs\":").append(cycleMaxMs.get()).append("},");
        sb.append("\"youngGen\":{\"count\":").append(yN).append(",\"timeMs\":").append(yMs).append(",\"maxMs\":").append(yMax).append("},");
        sb.append("\"oldGen\":{\"count\":").append(oN).append(",\"timeMs\":").append(oMs).append(",\"maxMs\":").append(oMax).append("},");
        sb.append("\"freedMb\":").append(freedMb).append(',');
        sb.append("\"initialOldGenMb\":").append(initialOldGenMb).append(',');
        sb.append("\"latestOldGenMb\":").append(latestOldGenMb);

        sb.append(",\"worstPauses\":[");
        synchronized (GC_LOCK) {
            // Up to the 15 longest stored pauses, longest first. The comma goes before every entry
            // except the first, so the array has no trailing comma.
            for (int i = 0; i < Math.min(15, worstGcEvents.size()); i++) {
                GcEvent e = worstGcEvents.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"ms\":").append(e.durationMs())
                        .append(",\"name\":\"").append(esc(e.gcName())).append('"')
                        .append(",\"cause\":\"").append(esc(e.cause())).append('"')
                        .append(",\"freedMb\":").append(e.freedMb())
                        .append(",\"major\":").append(e.isMajor()).append('}');
            }
            // This closes the pause array and opens the cycle array inside the lock, so both come
            // from one consistent view of the lists.
            sb.append("],\"worstCycles\":[");
            for (int i = 0; i < worstCycles.size(); i++) {
                GcEvent e = worstCycles.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"ms\":").append(e.durationMs())
                        .append(",\"name\":\"").append(esc(e.gcName())).append('"')
                        .append(",\"cause\":\"").append(esc(e.cause())).append('"')
                        .append(",\"freedMb\":").append(e.freedMb())
                        .append(",\"major\":").append(e.isMajor()).append('}');
            }
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Null becomes an empty string. Double quotes get a backslash and newlines become spaces, so a
     * name or cause cannot end the JSON string or break its line.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\"", "\\\"").replace("\n", " ");
    }
}
