/*
 * Measures CPU use while a recording runs, using two daemon threads started together by start and
 * stopped together by stop. The sampler thread, once per PERIOD_MS, turns the JVM's process CPU
 * time into a process percentage, adds it with the OS whole-machine load to sums that takeWindow
 * averages and resets, and adds each live thread's CPU-time growth to a total for its name group.
 * The heartbeat thread sleeps about 2 ms at a time and counts how late it wakes. groupText and
 * heartbeatText format these totals. LOCK guards the window sums and the start/stop state,
 * GROUP_LOCK the group maps, and BEAT_LOCK the heartbeat counters.
 */
package com.evtetec.opt;

final class CpuLoadSampler {

    private static final long PERIOD_MS = 1000;

    /**
     * Guards the window sums, the running flag and the thread references; clear runs under it from
     * start.
     */
    private static final Object LOCK = new Object();
    /**
     * Held by the sampler across its group sampling and by groupText, so the report never sees a
     * half-updated pass.
     */
    private static final Object GROUP_LOCK = new Object();
    private static final Object BEAT_LOCK = new Object();

    private static Thread thread;
    private static volatile boolean running;
    private static double procSum;
    private static int procN;
    private static double sysSum;
    private static int sysN;
    /**
     * Process CPU time at the previous sample, -1 until the first reading, which makes the first
     * process percentage NaN because there is nothing to subtract.
     */
    private static long lastCpuNs = -1;
    private static long lastWallNs;

    private static final java.lang.management.ThreadMXBean THREADS =
            java.lang.management.ManagementFactory.getThreadMXBean();

    /**
     * Last CPU time seen per thread ID; the difference from it is what each pass adds to a group.
     */
    private static final java.util.Map<Long, Long> LAST_THREAD_CPU =
            new java.util.HashMap<>();
    private static final java.util.Map<Long, String> GROUP_OF =
            new java.util.HashMap<>();
    /**
     * Accumulated CPU nanoseconds per group name since the last clear.
     */
    private static final java.util.Map<String, Long> GROUP_NS =
            new java.util.HashMap<>();
    /**
     * True only until the first completed thread pass after clear, so threads already running then
     * start counting from zero.
     */
    private static boolean threadBaseline;
    /**
     * Process CPU time at the first sample and at the latest one, -1 until read; their difference
     * is the whole-process CPU used over the recording.
     */
    private static long procCpuStart = -1;
    private static long procCpuLast = -1;
    private static long startWall;

    private static Thread beatThread;
    private static volatile boolean beating;
    private static long beatWakes;
    private static long beatLate20; // wakes more than 20 ms late
    private static long beatLate50; // wakes more than 50 ms late
    private static long beatLate100;
    private static long beatMaxNs;
    private static long beatLateNs;

    private CpuLoadSampler() {}

    static void start() {
        synchronized (LOCK) {
            // A second start while running changes nothing, so the collected data is not wiped.
            if (running) return;
            // Resets the previous recording before the new threads can add to it.
            clear();
            running = true;
            beating = true;
            Thread beater = new Thread(CpuLoadSampler::beatLoop, "omgopt-heartbeat");
            beater.setDaemon(true);
            beatThread = beater;
            beater.start();
            Thread sampler = new Thread(CpuLoadSampler::loop, "omgopt-cpu-sampler");
            sampler.setDaemon(true);
            thread = sampler;
            sampler.start();
        }
    }

    static void stop() {
        synchronized (LOCK) {
            // Flags drop first so a thread that is between sleeps leaves at its loop test; the
            // interrupts below wake threads that are asleep.
            running = false;
            beating = false;
            Thread beat = beatThread;
            beatThread = null;
            if (beat != null) beat.interrupt();
            Thread sampler = thread;
            thread = null;
            if (sampler != null) sampler.interrupt();
        }
    }

    static boolean running() {
        return running;
    }

    static double[] takeWindow() {
        synchronized (LOCK) {
            // An empty window gives NaN, not 0, so "no samples" can be told from "idle".
            double procAvg = procN > 0 ? procSum / procN : Double.NaN;
            double sysAvg = sysN > 0 ? sysSum / sysN : Double.NaN;
            procSum = 0;
            procN = 0;
            sysSum = 0;
            sysN = 0;
            return new double[] {procAvg, sysAvg};
        }
    }

    static void addSample(double procPct, double sysPct) {
        synchronized (LOCK) {
            // Negative and NaN readings are dropped, and values above 100 are capped. For example,
            // addSample(NaN, 35) adds only to the system sum.
            if (procPct >= 0 && !Double.isNaN(procPct)) {
                procSum += Math.min(100.0, procPct);
                procN++;
            }
            if (sysPct >= 0 && !Double.isNaN(sysPct)) {
                sysSum += Math.min(100.0, sysPct);
                sysN++;
            }
        }
    }

    /** Drop any previous recording's data; run under LOCK. */
    private static void clear() {
        LAST_THREAD_CPU.clear();
        GROUP_OF.clear();
        GROUP_NS.clear();
        threadBaseline = true;
        synchronized (BEAT_LOCK) {
            beatWakes = 0;
            beatLate20 = 0;
            beatLate50 = 0;
            beatLate100 = 0;
            beatMaxNs = 0;
            beatLateNs = 0;
        }
        procCpuStart = -1;
        procCpuLast = -1;
        // Reference point for groupText's elapsed seconds.
        startWall = System.nanoTime();
        procSum = 0;
        procN = 0;
        sysSum = 0;
        sysN = 0;
        lastCpuNs = -1;
    }

    private static final long BEAT_SLEEP_NS = 2_000_000;

    /**
     * Scheduling-latency beacon: a dedicated thread that sleeps for a short fixed interval and
     * records how late it wakes. Late wake-ups mean every core was busy with other threads.
     */
    private static void beatLoop() {
        long prev = System.nanoTime();
        while (beating) {
            try {
                Thread.sleep(BEAT_SLEEP_NS / 1_000_000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            long gap = now - prev;
            // Lateness is the gap beyond 3 ms. For example, a 25 ms gap gives 22 ms late, which
            // counts above 20 ms but not above 50 ms.
            long late = gap - 3_000_000L;
            synchronized (BEAT_LOCK) {
                beatWakes++;
                if (late > 20_000_000) {
                    beatLate20++;
                    beatLateNs += late;
                    if (late > 50_000_000) beatLate50++;
                    if (late > 100_000_000) beatLate100++;
                    beatMaxNs = Math.max(beatMaxNs, late);
                }
            }
            // prev is taken after the bookkeeping, so time spent waiting for BEAT_LOCK is not
            // counted as lateness on the next wake.
            prev = System.nanoTime();
        }
    }

    static String heartbeatText() {
        synchronized (BEAT_LOCK) {
            // Zero wake-ups means the heartbeat never completed a sleep in this recording.
            if (beatWakes == 0) return "scheduling latency: not measured";
            return String.format(java.util.Locale.ROOT,
                    "scheduling latency (a thread that sleeps 2 ms, woken late): %d times more than 20 ms "
                    + "late, %d more than 50 ms, %d more than 100 ms, longest %d ms late, %.1f s of "
                    + "lateness in all, in %d wake-ups - late wake-ups mean every core was busy with other "
                    + "threads (the GC pauses are reported separately)",
                    beatLate20, beatLate50, beatLate100, beatMaxNs / 1_000_000, beatLateNs / 1e9, beatWakes);
        }
    }

    /**
     * Fold a thread name into its group: numbers in the name disappear ("Worker-Main-3"
     * -> "Worker-Main"), so many numbered workers read as ONE line, and names
     * without numbers ("Server thread", "Render thread") pass through untouched.
     */
    static String groupName(String thread) {
        // Removes each run of separators followed by digits, so "pool-2-thread-5" becomes
        // "pool-thread". A name made only of digits reduces to empty and is returned unchanged.
        String g = thread.replaceAll("[-_ #]*\\d+", "").trim();
        return g.isEmpty() ? thread : g;
    }

    private static void sampleThreads() {
        try {
            // Without thread CPU time support, no groups are recorded and groupText reports "not
            // measured".
            if (!THREADS.isThreadCpuTimeSupported()) return;
            if (!THREADS.isThreadCpuTimeEnabled()) THREADS.setThreadCpuTimeEnabled(true);
            long[] ids = THREADS.getAllThreadIds();
            java.util.Set<Long> alive = new java.util.HashSet<>();
            for (long id : ids) alive.add(id);
            // Forgets threads that have ended, so both maps stay the size of the live thread set.
            LAST_THREAD_CPU.keySet().retainAll(alive);
            GROUP_OF.keySet().retainAll(alive);
            long[] cpus;
            // The bulk call reads all CPU times at once where the platform bean offers it;
            // otherwise each ID is queried separately.
            if (THREADS instanceof com.sun.management.ThreadMXBean bulk) {
                cpus = bulk.getThreadCpuTime(ids);
            } else {
                cpus = new long[ids.length];
                for (int i = 0; i < ids.length; i++) cpus[i] = THREADS.getThreadCpuTime(ids[i]);
            }
            for (int i = 0; i < ids.length; i++) {
                long cpu = cpus[i];
                if (cpu < 0) continue; // the thread ended after the ID array was read
                // put returns the previous reading, which is null for a thread not seen before.
                Long prev = LAST_THREAD_CPU.put(ids[i], cpu);
                String group = GROUP_OF.get(ids[i]);
                if (group == null) {
                    java.lang.management.ThreadInfo info = THREADS.getThreadInfo(ids[i]);
                    if (info == null) {
                        // The thread disappeared between the ID fetch and this lookup.
                        // Nothing was counted, so its stale delta baseline must not survive
                        // to count its whole lifetime CPU if a thread later reuses the ID.
                        LAST_THREAD_CPU.remove(ids[i]);
                        continue;
                    }
                    group = groupName(info.getThreadName());
                    GROUP_OF.put(ids[i], group);
                }
                // A thread first seen after the baseline sample counts its whole CPU time;
                // threads already running at the baseline sample start from zero.
                long delta = prev != null
                        ? cpu - prev
                        : (threadBaseline ? 0L : cpu);
                // A thread seen at 4e9 ns and then at 4.3e9 ns adds 0.3e9 ns to its group.
                if (delta > 0) GROUP_NS.merge(group, delta, Long::sum);
            }
            // Stays true if the pass failed before this point, so the next pass still treats every
            // thread as a baseline.
            threadBaseline = false;
        } catch (Throwable ignored) {
        }
    }

    static String groupText() {
        synchronized (GROUP_LOCK) {
            if (GROUP_NS.isEmpty()) return "CPU by thread group: not measured";
            // The floor of 1 ms keeps the divisions below from dividing by zero right after start.
            double secs = Math.max(0.001, (System.nanoTime() - startWall) / 1e9);
            java.util.List<java.util.Map.Entry<String, Long>> rows =
                    new java.util.ArrayList<>(GROUP_NS.entrySet());
            rows.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
            long javaNs = 0;
            for (var e : rows) javaNs += e.getValue();
            // Percentages are of ONE core, so 200% reads as two busy cores; the logical core
            // count is named so the share of the whole machine can be worked out.
            StringBuilder sb = new StringBuilder("CPU by thread group, % of ONE core over the recording ("
                    + Runtime.getRuntime().availableProcessors() + " logical cores): ");
            // Only the 12 busiest groups are listed, but the Java total below sums every group.
            int shown = 0;
            for (var e : rows) {
                if (shown++ >= 12) break;
                // For example, 15e9 ns over a 30 s recording prints 50, which means half of one
                // core.
                sb.append(String.format(java.util.Locale.ROOT, "%s %.0f, ", e.getKey(), 100.0 * e.getValue() / (secs * 1e9)));
            }
            sb.append(String.format(java.util.Locale.ROOT, "Java threads in all %.0f", 100.0 * javaNs / (secs * 1e9)));
            // The process part is added only after two process CPU readings that differ. The JVM's
            // non-thread share is process time minus the Java thread total, floored at zero.
            if (procCpuStart >= 0 && procCpuLast > procCpuStart) {
                long proc = procCpuLast - procCpuStart;
                sb.append(String.format(java.util.Locale.ROOT,
                        "; whole process %.0f, so GC + JIT + other native work of the JVM about %.0f",
                        100.0 * proc / (secs * 1e9), 100.0 * Math.max(0, proc - javaNs) / (secs * 1e9)));
            }
            return sb.toString();
        }
    }

    private static void loop() {
        com.sun.management.OperatingSystemMXBean os;
        try {
            os = (com.sun.management.OperatingSystemMXBean)
                    java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        } catch (Throwable t) {
            return;
        }
        // The process time is divided across all logical cores. For example, 2e9 ns of CPU over
        // 1e9 ns of wall time on 4 cores gives 50.
        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        while (running) {
            try {
                // PROCESS utilization, computed from the JVM's own CPU-time counter;
                // getProcessCpuLoad is only the fallback for JVMs that report no CPU time.
                double proc = Double.NaN;
                long cpu = os.getProcessCpuTime();
                long wall = System.nanoTime();
                if (cpu >= 0) {
                    // wall > lastWallNs rules out a zero or negative interval.
                    if (lastCpuNs >= 0 && wall > lastWallNs) {
                        proc = 100.0 * (cpu - lastCpuNs) / ((double) (wall - lastWallNs) * cpus);
                    }
                    lastCpuNs = cpu;
                    lastWallNs = wall;
                } else {
                    proc = os.getProcessCpuLoad() * 100.0; // fallback: fraction 0..1
                }
                // WHOLE-MACHINE load as the OS itself reports it.
                addSample(proc, os.getCpuLoad() * 100.0);
                synchronized (GROUP_LOCK) {
                    if (cpu >= 0) {
                        // The first valid reading fixes the start, and every later one moves the
                        // end.
                        if (procCpuStart < 0) procCpuStart = cpu;
                        procCpuLast = cpu;
                    }
                    sampleThreads();
                }
            } catch (Throwable ignored) {
            }
            try {
                // An interrupt from stop during this sleep ends the thread at once.
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
