/*
 * Times every server tick between tickHead and tickTail, and while a recording is active folds
 * each duration into a whole-millisecond histogram, running totals, a current 200-tick window and
 * a bounded list of worst ticks. All state is static and shared, and start resets all of it before
 * arming GcProfiler, CpuLoadSampler, a TickWatch long-tick callback and, if enabled, a spark
 * command. When a window fills, closeWindow turns it into one JSON entry and one text line, and
 * every sixth window json and text rewrite both files completely. finish runs on stop or when the
 * time limit passes; it closes a partial window, releases the samplers, writes the final files and
 * logs a summary.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.tickbudget.TickBudget;
import com.evtetec.util.TickWatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Long recording session for slow-burn problems such as a memory leak.
 * Watches the server for a set number of minutes (or until stopped),
 * records the JVM in windows of 200 ticks (10 seconds), and writes two
 * files while it runs: a text log to read later, and a JSON file for
 * evaluation.
 *
 * Every window holds: longest tick, ticks over 50 and 100 ms, memory
 * (heap used / committed / max, GC pauses in count and milliseconds,
 * server allocation), CPU load (process and system), load metrics
 * (loaded chunks, entities, player position and speed), and a counter
 * snapshot of the active mechanisms, so a memory leak shows up as rising
 * heap or rising counter values in the window data.
 *
 * The 50 worst ticks keep their window, the player position, and the GC
 * pause that ran inside them; the worst-ticks section of the text file
 * adds the closest stored TickWatch line of the same window, the stored
 * long-tick lines are also in the JSON. A parallel spark profile (above
 * 50 ms only) can be run beside it.
 */
public final class RecordSession {

    /**
     * Ticks are bucketed by whole milliseconds, so the histogram has 2001 slots; every tick of
     * 2000 ms or more lands in the last slot, and percentiles never report more than 2000.
     */
    private static final int MAX_BUCKET = 2000;
    /**
     * A window closes after this many ticks, and the files are rewritten every sixth window, every
     * 1200 recorded ticks.
     */
    private static final int WINDOW_TICKS = 200;
    private static final int TOP = 50;
    /**
     * Upper bound on stored TickWatch lines; once reached, a new line only gets in by replacing
     * the shortest stored one.
     */
    private static final int MAX_LONG_LINES = 400;
    /**
     * start clamps the requested minutes to 0..240, and 0 means no time limit.
     */
    private static final int MAX_MINUTES = 240;
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Gates all recording work in tickTail; it is set near the end of start and cleared in finish
     * or when tickTail aborts.
     */
    private static boolean active;
    private static boolean useSpark = true;
    private static String label = "";
    private static String baseName = "";
    private static long startNanos;
    private static long endAtNanos;
    /**
     * Written on every tick, even while idle, so the tick in which start runs still measures from
     * its own head.
     */
    private static long headNanos;
    private static final int[] HIST = new int[MAX_BUCKET + 1];
    private static long ticks;
    private static long sumMs;
    private static int maxMs;
    private static long over50;
    private static long over100;
    private static long over250;
    private static int winTicks;
    private static int winMax;
    private static long winSum;
    private static int winOver50;
    private static int winOver100;
    /**
     * WORST, WORST_POS and WORST_GC are parallel lists that share one index; a WORST entry is {ms,
     * tick count, ms since start, window index}.
     */
    private static final List<long[]> WORST = new ArrayList<>();
    private static final List<double[]> WORST_POS = new ArrayList<>();
    private static final List<String> WORST_GC = new ArrayList<>();
    /**
     * One entry per closed window, so WINDOW_TEXT.size() is also the index of the window currently
     * being filled.
     */
    private static final List<String> WINDOW_JSON = new ArrayList<>();
    private static final List<String> WINDOW_TEXT = new ArrayList<>();
    /**
     * LONG_LINES and LONG_KEYS are parallel; a key is {ms, window index, arrival sequence}, and
     * the sequence keeps arrival order after slots are reused.
     */
    private static final List<String> LONG_LINES = new ArrayList<>();
    private static final List<int[]> LONG_KEYS = new ArrayList<>();
    private static int longDropped;
    private static int longSeq;
    /**
     * Per-collector baselines taken at start, matched by list position in jvmJson to report GC
     * work done during the session only.
     */
    private static long[] prevGcCount = new long[0];
    private static long[] prevGcTime = new long[0];
    private static long prevAlloc = -1L;
    private static long prevWinNanos;
    /**
     * Position of the first player at the last window close, used for the speed of the next
     * window; null until a player has been seen.
     */
    private static double[] prevPos;
    private static long gcCountStart;
    private static long gcTimeStart;
    private static String sparkNote = "";

    private RecordSession() {}

    public static boolean active() {
        return active;
    }

    public static void setSpark(boolean on) {
        useSpark = on;
    }

    public static boolean spark() {
        return useSpark;
    }

    /** Stamped at the very start of every tick so the GC profiler knows when the tick work begins. */
    public static void tickHead() {
        // The timestamp is always taken; GcProfiler is only told while recording.
        headNanos = System.nanoTime();
        if (active) {
            GcProfiler.tickHead();
        }
    }

    public static void tickTail(MinecraftServer server) {
        if (!active) {
            return;
        }
        try {
            long now = System.nanoTime();
            // Integer division truncates, so a 49.9 ms tick counts as 49 and is not over 50; the
            // clamp keeps the cast to int from wrapping.
            int ms = (int) Math.min(Integer.MAX_VALUE, (now - headNanos) / 1_000_000L);
            HIST[Math.min(MAX_BUCKET, ms)]++;
            ticks++;
            sumMs += ms;
            maxMs = Math.max(maxMs, ms);
            winTicks++;
            winSum += ms;
            winMax = Math.max(winMax, ms);
            if (ms >= 50) {
                over50++;
                winOver50++;
            }
            if (ms >= 100) {
                over100++;
                winOver100++;
            }
            if (ms >= 250) {
                over250++;
            }
            // Runs before closeWindow, so a worst tick is stamped with the index of the window it
            // belongs to, not the next one.
            noteWorst(server, ms, now);
            if (winTicks >= WINDOW_TICKS) {
                closeWindow(server, now);
                // closeWindow has just added a line, so the size is a multiple of 6 after windows
                // 6, 12, 18 and so on, giving a partial rewrite every sixth window.
                if (WINDOW_TEXT.size() % 6 == 0) {
                    writeFiles(server, false);
                }
            }
            // endAtNanos is 0 for an open-ended recording, which only stop ends.
            if (endAtNanos != 0 && now >= endAtNanos) {
                finish(server, "time is up");
            }
        } catch (Throwable t) {
            // Watching must never take the server down.
            EvteTecOptimization.LOGGER.warn("[omgopt] recording aborted: {}", t.toString());
            // Turns recording off and undoes the CpuLoadSampler and TickWatch hooks set in start;
            // no files are written on this path.
            active = false;
            CpuLoadSampler.stop();
            TickWatch.restoreProfile();
        }
    }

    /** Keeps the tick among the worst when it is in the top TOP. */
    private static void noteWorst(MinecraftServer server, int ms, long now) {
        // Only ticks of 50 ms or more can become worst ticks.
        if (ms < 50) {
            return;
        }
        // When the list is full, a linear scan finds the shortest entry, and a new tick replaces
        // it only if strictly longer; with a minimum of 52 ms, a 52 ms tick is ignored and a 53 ms
        // tick takes its place.
        if (WORST.size() >= TOP) {
            int minAt = 0;
            for (int i = 1; i < WORST.size(); i++) {
                if (WORST.get(i)[0] < WORST.get(minAt)[0]) {
                    minAt = i;
                }
            }
            if (WORST.get(minAt)[0] >= ms) {
                return;
            }
            // The same index is removed from all three lists so they stay aligned.
            WORST.remove(minAt);
            WORST_POS.remove(minAt);
            WORST_GC.remove(minAt);
        }
        double[] pos = firstPlayerPos(server);
        // GC activity between this tick's head and its end; a null result is stored as an empty
        // string, which the text report prints as a 0 ms pause.
        String gcSum = GcProfiler.getTickGcSummary(headNanos, now);
        WORST.add(new long[]{ms, ticks, (now - startNanos) / 1_000_000L, WINDOW_TEXT.size()});
        WORST_POS.add(pos);
        WORST_GC.add(gcSum == null ? "" : gcSum);
    }

    private static double[] firstPlayerPos(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            // With no player online the position is 0,0,0, so that value in a report can also mean
            // nobody was on.
            return new double[]{0, 0, 0};
        }
        ServerPlayer p = players.get(0);
        return new double[]{p.getX(), p.getY(), p.getZ()};
    }

    /** Each long tick line comes here from TickWatch; the longest are kept for the file. */
    private static void onLongTick(String line) {
        // The number after "long tick " up to the next space is parsed, so a line such as "long
        // tick 73 ms ..." yields 73; if parsing fails ms stays 0, and such a line is the first one
        // replaced once storage is full.
        int ms = 0;
        try {
            int a = line.indexOf("long tick ") + 10;
            ms = Integer.parseInt(line.substring(a, line.indexOf(' ', a)));
        } catch (RuntimeException ignored) {
            // the line format is ours, this should not happen
        }
        String text = line.replace("[Structure OMG tickwatch] ", "");
        // Tagged with the window now being filled, which lets text match it to worst ticks of the
        // same window.
        keepLongLine(ms, WINDOW_TEXT.size(), text);
    }

    /**
     * Keeps the long-tick line. The first MAX_LONG_LINES are stored
     * in full; beyond that only a tick that is longer than the shortest
     * stored one is stored (that one leaves). Every line beyond the
     * limit is counted as left out.
     */
    static void keepLongLine(int ms, int window, String text) {
        // The sequence number advances for every line, stored or not, so the keys record true
        // arrival order.
        int[] key = {ms, window, longSeq++};
        if (LONG_LINES.size() < MAX_LONG_LINES) {
            LONG_LINES.add(text);
            LONG_KEYS.add(key);
            return;
        }
        int minAt = 0;
        for (int i = 1; i < LONG_KEYS.size(); i++) {
            if (LONG_KEYS.get(i)[0] < LONG_KEYS.get(minAt)[0]) {
                minAt = i;
            }
        }
        // Every line past the limit counts as left out, whether it replaces a stored line or is
        // discarded, because either way one line is lost; a 90 ms line arriving when the shortest
        // stored is 55 ms replaces it and still raises the count by one.
        longDropped++;
        // Equal length does not replace, so among ties the older line stays.
        if (LONG_KEYS.get(minAt)[0] >= ms) {
            return;
        }
        // Replacement happens in place, so list position no longer follows arrival; longOrder
        // restores it from the sequence number.
        LONG_LINES.set(minAt, text);
        LONG_KEYS.set(minAt, key);
    }

    /**
     * Returns the stored indices sorted by arrival sequence, which json and text use to list long
     * ticks in the order they came.
     */
    private static List<Integer> longOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < LONG_KEYS.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Integer.compare(LONG_KEYS.get(a)[2], LONG_KEYS.get(b)[2]));
        return order;
    }

    private static void closeWindow(MinecraftServer server, long now) {
        // Equals the number of windows already closed, the same index that worst ticks and long
        // lines recorded during this window carry.
        int idx = WINDOW_TEXT.size();
        StringBuilder j = new StringBuilder("{");
        j.append("\"window\":").append(idx).append(",\"tSec\":").append((now - startNanos) / 1_000_000_000L);
        j.append(",\"ticks\":").append(winTicks)
                .append(",\"maxMs\":").append(winMax)
                .append(",\"meanMs\":").append(fmt((double) winSum / Math.max(1, winTicks)));
        j.append(",\"over50\":").append(winOver50).append(",\"over100\":").append(winOver100);

        // Real elapsed time since the previous window close, floored at 1 ms so the speed division
        // never divides by zero.
        double secs = Math.max(0.001, (now - prevWinNanos) / 1e9);
        // CPU load comes as the window values of the sampler.
        GcProfiler.MemorySnapshot mem = GcProfiler.snapshot(now);
        double[] cpu = CpuLoadSampler.takeWindow();
        double cpuProc = cpu[0];
        double cpuSys = cpu[1];
        j.append(",\"heapUsedMb\":").append(mem.heapUsedMb())
                .append(",\"heapCommittedMb\":").append(mem.heapCommittedMb())
                .append(",\"heapMaxMb\":").append(mem.heapMaxMb());
        j.append(",\"youngGenMb\":").append(mem.youngUsedMb())
                .append(",\"oldGenMb\":").append(mem.oldUsedMb())
                .append(",\"nonHeapMb\":").append(mem.nonHeapUsedMb());
        j.append(",\"directBufferMb\":").append(mem.directBufferMb());
        j.append(",\"youngGcN\":").append(mem.windowYoungGcN())
                .append(",\"youngGcMs\":").append(mem.windowYoungGcMs());
        j.append(",\"oldGcN\":").append(mem.windowOldGcN())
                .append(",\"oldGcMs\":").append(mem.windowOldGcMs());
        // Concurrent cycles run beside the game, they are not pauses.
        j.append(",\"cycleN\":").append(mem.windowCycleN())
                .append(",\"cycleMs\":").append(mem.windowCycleMs());
        j.append(",\"gcFreedMb\":").append(mem.windowFreedMb());
        j.append(",\"serverAllocMbPerS\":").append(fmt(mem.serverAllocMbS()))
                .append(",\"jvmAllocMbPerS\":").append(fmt(mem.jvmAllocMbS()));
        j.append(",\"cpuProcessPct\":").append(fmt(cpuProc))
                .append(",\"cpuSystemPct\":").append(fmt(cpuSys));

        // Load metrics: what was actually loaded and how fast the player moved.
        int chunks = 0;
        // Chunks and entities are counted over every level by walking all entities, so this cost
        // grows with the entity count but is paid once per window.
        int entities = 0;
        for (ServerLevel level : server.getAllLevels()) {
            chunks += level.getChunkSource().getLoadedChunksCount();
            for (Entity e : level.getAllEntities()) {
                entities++;
            }
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        j.append(",\"loadedChunks\":").append(chunks)
                .append(",\"entities\":").append(entities)
                .append(",\"players\":").append(players.size());
        String posText = "-";
        double speed = 0;
        if (!players.isEmpty()) {
            ServerPlayer p = players.get(0);
            double[] pos = {p.getX(), p.getY(), p.getZ()};
            if (prevPos != null) {
                // Horizontal speed only, using X and Z: moving 30 blocks in X and 40 in Z over a
                // 10 s window gives 50 / 10 = 5 blocks per second; the first window with a player
                // reports 0 because there is no earlier position.
                speed = Math.sqrt(Math.pow(pos[0] - prevPos[0], 2) + Math.pow(pos[2] - prevPos[2], 2)) / secs;
            }
            prevPos = pos;
            // Locale.ROOT keeps a period as the decimal mark whatever the default locale, which
            // the JSON numbers from fmt rely on as well.
            posText = String.format(Locale.ROOT, "%.0f,%.0f,%.0f", pos[0], pos[1], pos[2]);
            j.append(",\"x\":").append(fmt(pos[0]))
                    .append(",\"y\":").append(fmt(pos[1]))
                    .append(",\"z\":").append(fmt(pos[2]));
            j.append(",\"dimension\":\"").append(esc(p.level().dimension().toString())).append("\"")
                    .append(",\"speedBlocksPerS\":").append(fmt(speed));
            j.append(",\"gliding\":").append(p.isFallFlying())
                    .append(",\"flying\":").append(p.getAbilities().flying);
        }

        // Counter snapshot: a leak in a counted mechanism shows up as
        // rising numbers across the windows.
        j.append(",\"counters\":{\"entityIndexFast\":").append(OmgOpt.ENTITY_FAST.get())
                .append(",\"predicateFast\":").append(OmgOpt.PRED_FAST.get());
        j.append(",\"predicateFallback\":").append(OmgOpt.PRED_FALLBACK.get())
                .append(",\"chunkGuardDeferred\":").append(OmgOpt.CHUNK_DEFERRED.get());
        j.append(",\"chunkGuardForced\":").append(OmgOpt.CHUNK_FORCED.get())
                .append(",\"chunkRequests\":").append(OmgOpt.CHUNK_REQUESTED.get());
        j.append(",\"chunkPacketsSent\":").append(OmgOpt.CHUNKSEND_SENT.get())
                .append(",\"chunkBatches\":").append(OmgOpt.CHUNKSEND_BATCHES.get());
        j.append(",\"chunkBatchesCut\":").append(OmgOpt.CHUNKSEND_PACED.get())
                .append(",\"chunksPutBack\":").append(OmgOpt.CHUNKSEND_DEFERRED.get());
        // Average chunk send cost in microseconds, as total nanoseconds over packets sent:
        // 5,000,000 ns over 100 packets gives 50; the Math.max keeps zero packets from dividing by
        // zero.
        j.append(",\"chunkCostUs\":").append(OmgOpt.CHUNKSEND_NANOS.get()
                / Math.max(1L, OmgOpt.CHUNKSEND_SENT.get()) / 1000L);
        j.append(",\"chunkLongestBatchMs\":").append(OmgOpt.CHUNKSEND_MAX_NS.get() / 1_000_000L);
        j.append(",\"navWindows\":").append(OmgOpt.NAV_WINDOWS.get())
                .append(",\"navReused\":").append(OmgOpt.NAV_REUSED.get())
                .append(",\"navAutoWindows\":").append(OmgOpt.NAV_AUTO.get())
                .append(",\"navRebuilds\":").append(OmgOpt.NAV_REBUILDS.get())
                .append(",\"navGiveUps\":").append(OmgOpt.NAV_GIVEUPS.get())
                .append(",\"navBlocks\":").append(OmgOpt.NAV_BLOCKS.get());
        j.append(",\"navTested\":").append(OmgOpt.NAV_TESTED.get())
                .append(",\"navStale\":").append(OmgOpt.NAV_STALE.get())
                .append(",\"navAsks\":").append(OmgOpt.NAV_ASKS.get())
                .append(",\"navMobsAtStarts\":").append(OmgOpt.NAV_MOBS.get())
                .append(",\"navArmedAtStarts\":").append(OmgOpt.NAV_ARMED.get());
        j.append(",\"navRecomputed\":").append(OmgOpt.NAV_RECOMPUTED.get())
                .append(",\"navWalkMs\":").append(OmgOpt.NAV_NANOS.get() / 1_000_000L)
                .append(",\"navOpenMs\":").append(OmgOpt.NAV_OPEN_NANOS.get() / 1_000_000L)
                .append(",\"navReconcileMs\":").append(OmgOpt.NAV_RECONCILE_NANOS.get() / 1_000_000L)
                .append(",\"navAskMs\":").append(OmgOpt.NAV_ASK_NANOS.get() / 1_000_000L);
        j.append(",\"navMismatch\":").append(OmgOpt.NAV_MISMATCH.get());
        // Maps each TickBudget gate key to the pair [units started, units deferred].
        j.append(",\"gates\":{");
        boolean first = true;
        for (TickBudget.Gate g : TickBudget.gates()) {
            j.append(first ? "" : ",").append('"').append(esc(g.settings().key())).append("\":[")
                    .append(g.unitsStarted()).append(',').append(g.unitsDeferred()).append(']');
            first = false;
        }
        // Closes the gates object, the counters object and the window object.
        j.append("}}}");
        WINDOW_JSON.add(j.toString());

        // The trailing %s is filled with an empty string, so each text line ends right after the
        // speed.
        WINDOW_TEXT.add(String.format(Locale.ROOT,
                "%3d %5ds  max %4d mean %5.1f  >50 %2d >100 %2d | heap %5d/%d MB (old %4d)"
                        + " GC pauses %3d (%3d ms) | cycles %3d | alloc %s JVM %s MB/s | cpu %s/%s"
                        + " | chunks %5d ents %5d | %s %4.1f b/s%s",
                idx, (now - startNanos) / 1_000_000_000L,
                winMax, (double) winSum / Math.max(1, winTicks), winOver50, winOver100,
                mem.heapUsedMb(), mem.heapMaxMb(), mem.oldUsedMb(),
                mem.windowYoungGcN() + mem.windowOldGcN(),
                mem.windowYoungGcMs() + mem.windowOldGcMs(),
                mem.windowCycleN(),
                num(mem.serverAllocMbS(), "%6.1f"), num(mem.jvmAllocMbS(), "%6.1f"),
                num(cpuProc, "%3.0f%%"), num(cpuSys, "%3.0f%%"),
                chunks, entities, posText, speed, ""));

        // Window accumulators start again from zero, and the close time becomes the reference for
        // the next window's elapsed seconds.
        winTicks = 0;
        winMax = 0;
        winSum = 0;
        winOver50 = 0;
        winOver100 = 0;
        prevWinNanos = now;
    }

    /** Returns an error message or null on success. */
    public static String start(MinecraftServer server, String rawLabel, int minutes) {
        // Returns a message instead of starting when a recording or a flight run is already going.
        if (active) {
            return "a recording is already going: /omgopt record stop";
        }
        if (FlightRun.active()) {
            return "a /omgopt run flight is going";
        }
        // Any character other than letters, digits, underscore, period or hyphen becomes an
        // underscore, so "my run/1" becomes "my_run_1" and the label is safe in a file name.
        label = rawLabel.replaceAll("[^A-Za-z0-9_.-]", "_");
        baseName = "record-" + label + "-" + LocalDateTime.now().format(STAMP);

        // Every total, window, worst-tick and long-line structure is cleared, so nothing from an
        // earlier session leaks into this one.
        Arrays.fill(HIST, 0);
        ticks = 0;
        sumMs = 0;
        maxMs = 0;
        over50 = 0;
        over100 = 0;
        over250 = 0;
        winTicks = 0;
        winMax = 0;
        winSum = 0;
        winOver50 = 0;
        winOver100 = 0;
        WORST.clear();
        WORST_POS.clear();
        WORST_GC.clear();
        GcProfiler.start(server);
        CpuLoadSampler.start();
        WINDOW_JSON.clear();
        WINDOW_TEXT.clear();
        LONG_LINES.clear();
        LONG_KEYS.clear();
        longDropped = 0;
        longSeq = 0;
        prevAlloc = -1;
        prevPos = null;

        // getCollectionCount and getCollectionTime return -1 when a collector does not define
        // them, so the baselines are clamped to 0.
        List<java.lang.management.GarbageCollectorMXBean> startBeans =
                java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();
        prevGcCount = new long[startBeans.size()];
        prevGcTime = new long[startBeans.size()];
        gcCountStart = 0;
        gcTimeStart = 0;
        for (int i = 0; i < startBeans.size(); i++) {
            prevGcCount[i] = Math.max(0, startBeans.get(i).getCollectionCount());
            prevGcTime[i] = Math.max(0, startBeans.get(i).getCollectionTime());
            gcCountStart += prevGcCount[i];
            gcTimeStart += prevGcTime[i];
        }
        // Thread allocation needs the com.sun.management extension of the thread bean; if the cast
        // or the call fails, -1 is stored.
        try {
            com.sun.management.ThreadMXBean tb =
                    (com.sun.management.ThreadMXBean) java.lang.management.ManagementFactory
                            .getThreadMXBean();
            if (tb.isThreadAllocatedMemorySupported() && tb.isThreadAllocatedMemoryEnabled()) {
                prevAlloc = tb.getThreadAllocatedBytes(Thread.currentThread().getId());
            }
        } catch (Throwable ignored) {
            // interface not available
            prevAlloc = -1;
        }

        OmgOpt.resetCounters();
        FunctionProfile.markRecordStart();
        ChunkWaitStats.reset();
        // The start time is taken after all setup, so setup cost does not count toward the first
        // window.
        startNanos = System.nanoTime();
        prevWinNanos = startNanos;
        // A request of 300 minutes becomes 240, and a negative one becomes 0, which means no end
        // time.
        int mins = Math.max(0, Math.min(MAX_MINUTES, minutes));
        // The multiplication uses a long constant, so even 240 minutes is computed in long and
        // cannot overflow.
        endAtNanos = mins == 0 ? 0 : startNanos + mins * 60_000_000_000L;
        // From here long ticks reach onLongTick; the previous TickWatch profile is restored in
        // finish or on abort.
        TickWatch.setProfile(50, 5, 10, RecordSession::onLongTick);

        sparkNote = "off";
        active = true;
        if (useSpark) {
            // The spark timeout is a minute longer than the recording,
            // capped at 3000 seconds.
            command(server, "spark profiler start --timeout "
                    + (mins == 0 ? 3000 : Math.min(3000, mins * 60 + 60))
                    + " --only-ticks-over 50");
            sparkNote = "on (--only-ticks-over 50)";
        }
        EvteTecOptimization.LOGGER.info("[omgopt] RECORD START {} ({}) | {} | {}",
                label, mins == 0 ? "until /omgopt record stop" : (mins + " min"),
                OmgOpt.state(), FlightRun.gates());
        return null;
    }

    /**
     * Does nothing when no recording is active.
     */
    public static void stop(MinecraftServer server) {
        if (active) {
            finish(server, "stopped by command");
        }
    }

    public static String status() {
        if (!active) {
            return "no recording (start: /omgopt record start <label> [minutes]) "
                    + "| " + GcProfiler.liveStatus();
        }
        // Percentile and totals come from the histogram as it stands, so they cover only the ticks
        // recorded so far.
        return String.format(Locale.ROOT,
                "recording %s: %d ticks, %d s, so far p99 %d ms, max %d ms, over 50 ms: %d,"
                        + " over 100 ms: %d | %s | files logs/omgopt/%s.*",
                label, ticks, (System.nanoTime() - startNanos) / 1_000_000_000L,
                percentile(0.99), maxMs, over50, over100, GcProfiler.liveStatus(), baseName);
    }

    /** Live GC state for a quick check without waiting for the next file write. */
    public static String gcStatus() {
        return GcProfiler.liveStatus();
    }

    private static void finish(MinecraftServer server, String why) {
        // Leftover ticks form a final window only if there are more than 20; with 15 left they
        // still count in the totals and percentiles but get no window line.
        if (winTicks > 20) {
            closeWindow(server, System.nanoTime());
        }
        // Cleared before the final write, so any later tickTail returns at once and cannot change
        // the data being written.
        active = false;
        GcProfiler.stop();
        CpuLoadSampler.stop();
        TickWatch.restoreProfile();
        writeFiles(server, true);
        EvteTecOptimization.LOGGER.info(
                "[omgopt] RECORD END {} ({}): {} ticks in {} s, tick work p50 {} ms,"
                        + " p99 {} ms, max {} ms, over 50 ms: {}, over 100 ms: {} | long ticks described {}"
                        + " | files logs/omgopt/{}.json and .txt | {} | {}",
                label, why, ticks, (System.nanoTime() - startNanos) / 1_000_000_000L,
                percentile(0.50), percentile(0.99), maxMs, over50, over100,
                LONG_LINES.size(), baseName, OmgOpt.state(), OmgOpt.counters());
        if (useSpark) {
            command(server, "spark profiler stop");
        }
    }

    /**
     * Each call rewrites both files completely from memory; a write failure is only logged, and
     * the recording goes on.
     */
    private static void writeFiles(MinecraftServer server, boolean fin) {
        try {
            Path dir = Paths.get("logs", "omgopt");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(baseName + ".json"), json(fin), StandardCharsets.UTF_8);
            Files.writeString(dir.resolve(baseName + ".txt"), text(fin), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            EvteTecOptimization.LOGGER.warn("[omgopt] could not write the recording: {}", e.toString());
        }
    }

    /**
     * Builds the whole JSON document; worst ticks appear in list order, while the text report
     * sorts them longest first.
     */
    private static String json(boolean fin) {
        StringBuilder sb = new StringBuilder("{\n");
        sb.append("\"label\":\"").append(esc(label)).append("\",\"final\":").append(fin)
                .append(",\"ticks\":").append(ticks)
                .append(",\"seconds\":").append((System.nanoTime() - startNanos) / 1_000_000_000L)
                .append(",\n");
        sb.append("\"tickMs\":{\"p50\":").append(percentile(0.50))
                .append(",\"p90\":").append(percentile(0.90))
                .append(",\"p99\":").append(percentile(0.99))
                .append(",\"p999\":").append(percentile(0.999))
                .append(",\"max\":").append(maxMs)
                .append(",\"mean\":").append(fmt((double) sumMs / Math.max(1, ticks)))
                .append(",\"over50\":").append(over50).append(",\"over100\":").append(over100)
                .append(",\"over250\":").append(over250).append("},\n");
        sb.append("\"jvm\":").append(jvmJson()).append(",\n");
        sb.append("\"gcProfile\":").append(GcProfiler.diagnosticJson(
                (System.nanoTime() - startNanos) / 1_000_000_000L)).append(",\n");
        sb.append("\"state\":\"").append(esc(OmgOpt.state())).append("\",\"counters\":\"")
                .append(esc(OmgOpt.counters())).append("\",\n");
        sb.append("\"gates\":\"").append(esc(FlightRun.gates())).append("\",\"spark\":\"")
                .append(esc(sparkNote)).append("\",\n");
        sb.append("\"worstTicks\":[");
        for (int i = 0; i < WORST.size(); i++) {
            long[] w = WORST.get(i);
            double[] p = WORST_POS.get(i);
            String gc = i < WORST_GC.size() ? WORST_GC.get(i) : "";
            sb.append(i == 0 ? "" : ",").append("{\"ms\":").append(w[0])
                    .append(",\"tickIndex\":").append(w[1])
                    .append(",\"tSec\":").append(fmt(w[2] / 1000.0))
                    .append(",\"window\":").append(w[3])
                    .append(",\"x\":").append(fmt(p[0])).append(",\"y\":").append(fmt(p[1]))
                    .append(",\"z\":").append(fmt(p[2])).append(",\"gc\":\"").append(esc(gc)).append("\"}");
        }
        sb.append("],\n\"longTicks\":[");
        boolean firstLong = true;
        // Long-tick lines come out in arrival order, tagged with their window index.
        for (int i : longOrder()) {
            sb.append(firstLong ? "" : ",").append("{\"window\":").append(LONG_KEYS.get(i)[1])
                    .append(",\"text\":\"").append(esc(LONG_LINES.get(i))).append("\"}");
            firstLong = false;
        }
        sb.append("],\"longTicksNotStored\":").append(longDropped)
                .append(",\"longTicksKept\":\"the longest\"");
        // The window entries are already complete JSON objects and are only joined with commas.
        sb.append(",\n\"windows\":[\n");
        for (int i = 0; i < WINDOW_JSON.size(); i++) {
            sb.append(i == 0 ? "" : ",\n").append(WINDOW_JSON.get(i));
        }
        sb.append("\n]}\n");
        return sb.toString();
    }

    /** GC configuration and the GC work done since the recording started. */
    private static String jvmJson() {
        // Reads collector names, the JVM -X options and heap and memory sizes; any failure turns
        // into an error field instead of failing the report.
        StringBuilder sb = new StringBuilder("{");
        try {
            List<String> args = java.lang.management.ManagementFactory.getRuntimeMXBean()
                    .getInputArguments();
            StringBuilder a = new StringBuilder();
            for (String s : args) {
                // Every -XX option also starts with -X, so this keeps all -X and -XX options
                // joined by single spaces.
                if (s.startsWith("-X") || s.startsWith("-XX")) {
                    a.append(a.length() > 0 ? " " : "").append(s);
                }
            }
            sb.append("\"args\":\"").append(esc(a.toString())).append("\",\"java\":\"")
                    .append(esc(System.getProperty("java.version"))).append("\"");
            sb.append(",\"collectors\":\"");
            for (java.lang.management.GarbageCollectorMXBean b : java.lang.management.ManagementFactory
                    .getGarbageCollectorMXBeans()) {
                sb.append(esc(b.getName())).append(' ');
            }
            sb.append("\",\"maxHeapMb\":").append(
                    java.lang.management.ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() >> 20);
            sb.append(",\"physicalRamMb\":").append(
                    ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory
                            .getOperatingSystemMXBean()).getTotalMemorySize() >> 20);
            // GC activity in the session: pauses stop the game, concurrent
            // cycles run beside it, so they are counted apart.
            long pn = 0;
            long pt = 0;
            long cn = 0;
            long ct = 0;
            List<java.lang.management.GarbageCollectorMXBean> nowBeans =
                    java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();
            for (int i = 0; i < nowBeans.size(); i++) {
                java.lang.management.GarbageCollectorMXBean b = nowBeans.get(i);
                // A collector's change since start is its current value minus the baseline at the
                // same list position, with 0 as baseline for a position that had none.
                long dn = Math.max(0, b.getCollectionCount())
                        - (i < prevGcCount.length ? prevGcCount[i] : 0);
                long dt = Math.max(0, b.getCollectionTime())
                        - (i < prevGcTime.length ? prevGcTime[i] : 0);
                // Collectors that GcProfiler marks as concurrent cycles are added to the cycle
                // totals, all others to the pause totals.
                if (GcProfiler.isConcurrentCycle(b.getName())) {
                    cn += dn;
                    ct += dt;
                } else {
                    pn += dn;
                    pt += dt;
                }
            }
            sb.append(",\"gcPausesInSession\":").append(pn)
                    .append(",\"gcPauseMsInSession\":").append(pt)
                    .append(",\"gcCyclesInSession\":").append(cn)
                    .append(",\"gcCycleMsInSession\":").append(ct);
        } catch (Throwable t) {
            sb.append("\"error\":\"").append(esc(t.toString())).append('"');
        }
        return sb.append('}').toString();
    }

    /**
     * Builds the human-readable report: summary figures, samplers, JVM and mechanism state, GC
     * diagnosis, function and chunk-wait sections, the window series, the worst ticks and all
     * stored long ticks.
     */
    private static String text(boolean fin) {
        StringBuilder sb = new StringBuilder();
        sb.append("RECORD ").append(label).append(fin ? " (final)" : " (partial, rewritten every minute)")
                .append('\n');
        sb.append(String.format(Locale.ROOT,
                "%d ticks in %d s | tick ms: p50 %d, p90 %d, p99 %d, p999 %d, max %d, mean %.1f"
                        + " | over 50 ms: %d, over 100 ms: %d, over 250 ms: %d%n",
                ticks, (System.nanoTime() - startNanos) / 1_000_000_000L,
                percentile(0.50), percentile(0.90), percentile(0.99), percentile(0.999),
                maxMs, (double) sumMs / Math.max(1, ticks), over50, over100, over250));
        sb.append(CpuLoadSampler.groupText()).append('\n');
        sb.append(CpuLoadSampler.heartbeatText()).append('\n');
        sb.append("JVM: ").append(jvmJson()).append('\n')
                .append("mechanisms: ").append(OmgOpt.state()).append('\n')
                .append("counters: ").append(OmgOpt.counters()).append('\n');
        sb.append("gates: ").append(FlightRun.gates()).append("\nspark: ").append(sparkNote)
                .append("\n\n");
        sb.append(GcProfiler.diagnosticText(
                (System.nanoTime() - startNanos) / 1_000_000_000L)).append("\n\n");
        // A failure in the function or chunk-wait section is written into the report, so the
        // sections after it are still produced.
        try {
            for (String s : FunctionProfile.reportSinceMark(12)) {
                sb.append(s).append('\n');
            }
            sb.append('\n');
            for (String s : ChunkWaitStats.report(10)) {
                sb.append(s).append('\n');
            }
            sb.append('\n');
        } catch (RuntimeException e) {
            sb.append("(function / chunk-wait sections failed: ").append(e).append(")\n\n");
        }
        sb.append("TIME SERIES (10 s windows): window, time, tick max/mean, ticks over 50/100 ms,"
                + " heap used/max (old gen), GC pauses = the game stops (count, ms),"
                + " concurrent GC cycles = collector work beside the game (count),"
                + " server and JVM allocation, CPU process/system, loaded chunks, entities,"
                + " player position and speed\n");
        for (String s : WINDOW_TEXT) {
            sb.append(s).append('\n');
        }
        // Worst ticks, longest first, each with the matching long-tick line if one was stored.
        sb.append("\nWORST TICKS (ms, time in session, window, player position, GC pause)"
                + " - the cause is in the TickWatch line of the same window\n");
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < WORST.size(); i++) {
            order.add(i);
        }
        // Sorts indices by milliseconds, longest first, without reordering the three parallel
        // lists.
        order.sort((a, b) -> Long.compare(WORST.get(b)[0], WORST.get(a)[0]));
        for (int i : order) {
            long[] w = WORST.get(i);
            double[] p = WORST_POS.get(i);
            String gc = i < WORST_GC.size() ? WORST_GC.get(i) : "";
            sb.append(String.format(Locale.ROOT,
                    "%5d ms  t=%6.1f s  window %3d  at %.0f,%.0f,%.0f%s%n",
                    w[0], w[2] / 1000.0, w[3], p[0], p[1], p[2],
                    gc.isEmpty() ? " | GC pause: 0 ms" : (" | " + gc)));
            // The stored long-tick line from the same or a neighbouring
            // window whose ms is closest, at most 8 ms apart.
            int best = -1;
            int bestDiff = Integer.MAX_VALUE;
            for (int k = 0; k < LONG_KEYS.size(); k++) {
                // A long line qualifies if its window is the same or next to the worst tick's and
                // its ms differ by at most 8, and the closest one wins with earlier indices
                // winning ties; for a 120 ms tick in window 5, lines of 115 ms in window 5 and 126
                // ms in window 6 give differences 5 and 6, so the first is shown, and one line can
                // be matched to several worst ticks.
                int diff = Math.abs(LONG_KEYS.get(k)[0] - (int) w[0]);
                if (Math.abs(LONG_KEYS.get(k)[1] - (int) w[3]) <= 1 && diff < bestDiff
                        && diff <= 8) {
                    best = k;
                    bestDiff = diff;
                }
            }
            if (best >= 0) {
                sb.append("        ").append(LONG_LINES.get(best)).append('\n');
            }
        }
        // All stored long ticks in the order they came.
        sb.append("\nTICKS OVER 50 MS WITH WHAT THE SERVER THREAD WAS DOING"
                + " (the ").append(LONG_LINES.size()).append(" LONGEST are stored, ")
                .append(longDropped).append(" shorter ones were left out)\n");
        // Every stored long line in arrival order, prefixed with its window index.
        for (int k : longOrder()) {
            sb.append("w").append(LONG_KEYS.get(k)[1]).append("  ").append(LONG_LINES.get(k)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Walks the cumulative histogram until it holds at least ceil(ticks × q) ticks: with 200 ticks
     * and q 0.99 the answer is the first bucket whose running count reaches 198; with no ticks the
     * goal is 0, which is never accepted, so 0 is returned.
     */
    private static int percentile(double q) {
        long need = (long) Math.ceil(ticks * q);
        long seen = 0;
        for (int i = 0; i <= MAX_BUCKET; i++) {
            seen += HIST[i];
            if (seen >= need && need > 0) {
                return i;
            }
        }
        return ticks == 0 ? 0 : MAX_BUCKET;
    }

    /**
     * NaN prints as n/a padded to six characters so the text columns stay aligned.
     */
    private static String num(double v, String fmt) {
        return Double.isNaN(v) ? "   n/a" : String.format(Locale.ROOT, fmt, v);
    }

    /**
     * NaN and infinite values become the JSON literal null; everything else is written with two
     * decimals.
     */
    private static String fmt(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? "null" : String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Escapes quotes and backslashes and replaces every control character, newlines included, with
     * a space, so the result can sit inside a JSON string; other characters pass unchanged.
     */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(' ');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Runs the command as the server's own command source; any failure is logged and never reaches
     * the caller.
     */
    private static void command(MinecraftServer server, String cmd) {
        try {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), cmd);
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[omgopt] could not run '{}': {}", cmd, t.toString());
        }
    }
}
