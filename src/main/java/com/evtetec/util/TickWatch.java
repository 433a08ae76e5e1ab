package com.evtetec.util;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

/**
 * Диагностика длинных тиков сервера.
 *
 * <p>A watcher thread samples the server thread's stack while a tick runs longer than the
 * threshold, and attributes the samples to leaf frames, frames and mods.
 *
 * <p>Включение: {@code -Dstructure_omg_optimization.tickwatch=<мс>} или {@code tickwatch=} в properties.
 * Ноль/отсутствие значения оставляет модуль выключенным.
 */
public final class TickWatch {
    // volatile so the watcher thread sees updates from setProfile/restoreProfile.
    public static volatile int THRESHOLD_MS = threshold();
    /**
     * Starts disabled when the configured threshold is zero, negative or absent; setProfile and
     * restoreProfile recompute it together with THRESHOLD_MS.
     */
    public static volatile boolean ENABLED = THRESHOLD_MS > 0;

    /** Интервал между сэмплами. По умолчанию 20 мс. Настраивается через {@link #setProfile}. */
    private static volatile int sampleMs = 20;
    /** Порог для сброса стека. -1 = использовать THRESHOLD_MS. */
    private static volatile int sampleFromMs = -1;
    /** Обратный вызов, дополнительно получающий каждую сводку длинного тика. */
    private static volatile Consumer<String> sink;

    /**
     * Longest tick duration the histogram can hold; longer ticks are counted in the last bucket,
     * so max and percentiles never exceed 60000 ms.
     */
    private static final int MAX_BUCKET_MS = 60_000;
    /** Hard cap on every accumulator map. */
    private static final int MAX_KEYS = 4096;
    private static volatile Thread serverThread;
    private static volatile long tickStartNs;

    // The following state is guarded by LOCK.
    private static final int[] histogram = new int[MAX_BUCKET_MS + 1];
    /**
     * Written and read only under LOCK; onTickEnd reads it again outside the lock for the
     * every-100-ticks check.
     */
    private static long ticks;
    private static long over;
    private static int maxMs;
    private static final Map<String, Integer> leafCounts = new HashMap<>();
    private static final Map<String, Integer> frameCounts = new HashMap<>();
    private static int samples;
    /** Samples per culprit mod within the current tick. */
    private static final Map<String, Integer> tickMods = new HashMap<>();
    /** Sampled milliseconds per culprit mod, accumulated over all long ticks. */
    private static final Map<String, Integer> totalModMs = new HashMap<>();
    /** Class name -> owner() result, capped at MAX_KEYS entries. */
    private static final Map<String, String> ownerCache = new ConcurrentHashMap<>();
    /**
     * Mixin handler method names of the form {@code prefix$hash$modid$...};
     * group 1 is the mod id.
     */
    private static final Pattern MIXIN_HANDLER = Pattern.compile("^[a-zA-Z]+\\$[0-9a-z]{3,}\\$([a-z][a-z0-9_.\\-]*)\\$");

    /** Upper bound of the random delay before each who sample. */
    private static final long WHO_JITTER_NS = 10_000_000L;
    /**
     * JVM pause time for the current tick, summed from sampling gaps over 50 ms and reset at each
     * tick end.
     */
    private static long pausedMs;
    private static final Object LOCK = new Object();

    private TickWatch() {}

    /**
     * Меняет порог, интервал и порог сэмплирования прямо во время игры,
     * чтобы можно было поймать лаг прицельно.
     */
    public static synchronized void setProfile(final int thresholdMs, final int intervalMs,
            final int fromMs, final Consumer<String> lineSink) {
        // Each field is written separately, so the watcher can read a mix of old and new values
        // between these lines; it takes one snapshot of sampleMs per loop.
        THRESHOLD_MS = thresholdMs;
        sampleMs = intervalMs;
        sampleFromMs = fromMs;
        sink = lineSink;
        // A zero or negative threshold turns sampling off, but a tick that is already running is
        // not cleared here.
        ENABLED = thresholdMs > 0;
    }

    /**
     * Drops the sink, resets the sampling settings and recomputes THRESHOLD_MS and ENABLED
     * from the configured threshold (system property / properties file).
     */
    public static synchronized void restoreProfile() {
        sink = null;
        sampleMs = 20;
        sampleFromMs = -1;
        THRESHOLD_MS = threshold();
        ENABLED = THRESHOLD_MS > 0;
        if (!ENABLED) {
            // Forget the tick in progress so the watcher stops sampling it.
            tickStartNs = 0;
        }
    }

    /**
     * The system property wins over the file. A missing file, unreadable file or non-numeric value
     * gives 0, which means disabled.
     */
    private static int threshold() {
        Integer prop = Integer.getInteger("structure_omg_optimization.tickwatch");
        if (prop != null) return prop;
        try (InputStream in =
                Files.newInputStream(Paths.get("config", "structure_omg_optimization.properties"))) {
            Properties p = new Properties();
            p.load(in);
            return Integer.parseInt(p.getProperty("tickwatch", "0").trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Records the running server thread and the tick start. Starts the watcher on the first
     * call and follows a new server thread when it changes.
     */
    public static void onTickStart(final MinecraftServer server) {
        final Thread current = server.getRunningThread();
        // Double-checked so that only one caller starts the watcher. The outer read is a cheap
        // volatile check made on every tick.
        if (serverThread != current) {
            synchronized (TickWatch.class) {
                if (serverThread != current) {
                    final boolean firstThread = serverThread == null;
                    serverThread = current;
                    LogFloodGuard.install();
                    // Only one watcher thread ever starts; later server threads only replace the
                    // target it samples.
                    if (firstThread) {
                        final Thread w = new Thread(TickWatch::watch, "EvteTec-TickWatch");
                        w.setDaemon(true);
                        w.start();
                        EvteTecOptimization.LOGGER.info(
                                "[Structure OMG tickwatch] on: ticks over {} ms are sampled (who tracker {})",
                                THRESHOLD_MS, OmgOpt.who ? "on" : "off");
                    } else {
                        EvteTecOptimization.LOGGER.info("[Structure OMG tickwatch] following the new server thread");
                    }
                }
            }
        }
        // Set after the thread check, so the watcher never pairs a new tick start with the old
        // thread.
        tickStartNs = System.nanoTime();
    }

    /** Marks the end of a server tick and records its duration. */
    public static void onTickEnd() {
        final long start = tickStartNs;
        // Zero means no tick is in progress, for example after restoreProfile disabled sampling
        // mid-tick, so a stray end is ignored.
        if (start == 0) return;
        final long durationNs = System.nanoTime() - start;
        tickStartNs = 0;

        // Reported even when the threshold is off, so the who tracker still sees tick durations.
        WhoTracker.noteServerTick(durationNs);

        if (THRESHOLD_MS <= 0) return;

        // Whole milliseconds, rounded down and capped: a 75.9 ms tick goes into bucket 75, and a
        // 90 s tick into bucket 60000.
        final int ms = (int) Math.min(MAX_BUCKET_MS, durationNs / 1_000_000);
        String longTick = null;
        synchronized (LOCK) {
            histogram[ms]++;
            ticks++;
            maxMs = Math.max(maxMs, ms);
            if (ms >= THRESHOLD_MS) {
                over++;
                // Built under the lock, before the per-tick accumulators are cleared.
                longTick = summary(ms);
            }
            // Reset the per-tick accumulators.
            samples = 0;
            pausedMs = 0;
            leafCounts.clear();
            frameCounts.clear();
            tickMods.clear();
        }
        // Logging and the sink callback run outside LOCK, so a slow consumer does not block the
        // watcher.
        if (longTick != null) {
            AsyncLog.info(longTick);
            final Consumer<String> s = sink;
            if (s != null) s.accept(longTick);
        }
        // Stats line after each long tick and every 100 ticks.
        if (longTick != null || ticks % 100 == 0) {
            AsyncLog.info(stats());
        }
    }

    private static String stats() {
        synchronized (LOCK) {
            int modTotalSamples = 0;
            // Although it is named a sample count, this sums interval-weighted milliseconds, and
            // top() turns each mod's share of it into a percentage.
            for (int v : totalModMs.values()) modTotalSamples += v;
            return String.format("[Structure OMG tickwatch] ticks %d, max %d ms, p99 %d ms, p999 %d ms, over %d ms: %d",
                    ticks, maxMs, percentile(0.99), percentile(0.999), THRESHOLD_MS, over)
                    + (modTotalSamples > 0
                            ? " | long-tick time by mod: " + top(totalModMs, modTotalSamples, 5) : "");
        }
    }

    private static int percentile(final double q) {
        // Smallest bucket that covers q of all ticks: with 1000 ticks, p99 needs 990 ticks; with
        // zero ticks, need is 0 and bucket 0 is returned.
        final long need = (long) Math.ceil(ticks * q);
        long seen = 0;
        for (int i = 0; i <= MAX_BUCKET_MS; i++) {
            seen += histogram[i];
            if (seen >= need) return i;
        }
        return MAX_BUCKET_MS;
    }

    private static String summary(final int ms) {
        // Clamped to 1 so a long tick with no samples divides by 1 instead of 0; every map is
        // empty then and prints "-".
        final int total = Math.max(1, samples);
        return String.format("[Structure OMG tickwatch] long tick %d ms, %d samples, JVM paused %d ms | mods: %s | leaf: %s | in: %s",
                ms, samples, pausedMs, top(tickMods, total, 3), top(leafCounts, total, 3), top(frameCounts, total, 6));
    }

    private static String top(final Map<String, Integer> counts, final int total, final int n) {
        final List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        // Sorts by count, highest first; the subtraction cannot overflow because counts are
        // non-negative ints.
        list.sort((a, b) -> b.getValue() - a.getValue());
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(n, list.size()); i++) {
            if (i > 0) sb.append(", ");
            // Integer percent, rounded down: 7 of 30 samples prints 23%.
            sb.append(100 * list.get(i).getValue() / total).append("% ").append(list.get(i).getKey());
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }
    /**
     * JDK and common library classes (java.*, jdk.*, sun.*, com.google.*, it.unimi.*)
     * that are skipped in leaf/frame counts and never attributed to a mod.
     */
    public static boolean generic(final String cls) {
        return cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")
                || cls.startsWith("com.google.")
                || cls.startsWith("it.unimi.");
    }

    /**
     * Attributes a frame to a mod id: from the mixin handler name if there is one, otherwise
     * from the jar the class was loaded from or its package. Returns "" for frames of
     * loaders, libraries and decorator handlers.
     */
    public static String owner(final StackTraceElement frame) {
        final String m = frame.getMethodName();
        // MixinExtras wrapper frames have no owner, so the real handler or caller further down the
        // stack gets the time.
        if (m.startsWith("mixinextras$")) return "";
        // Mixin handler: the mod id is in the method name; decorator segments count as no owner.
        final Matcher h = MIXIN_HANDLER.matcher(m);
        if (h.find()) {
            final String id = h.group(1);
            // Ids of decorator segments (fabric-*, mixinextras*, wrapped, bridge) count as no
            // owner rather than as a mod.
            return !id.startsWith("fabric-") && !id.startsWith("mixinextras")
                    && !id.equals("wrapped") && !id.equals("bridge") ? id : "";
        }
        final String c = frame.getClassName();
        // Game classes are matched by prefix before the cache and are never class-loaded.
        if (c.startsWith("net.minecraft.") || c.startsWith("com.mojang.")) return "minecraft";
        if (generic(c) || c.startsWith("net.fabricmc.") || c.startsWith("org.spongepowered.")
                || c.startsWith("com.llamalad7.") || c.startsWith("net.neoforged.fml")
                || c.startsWith("net.minecraftforge.fml") || c.startsWith("cpw.mods.")
                || c.startsWith("org.slf4j.") || c.startsWith("org.apache.")) return "";
        final String cached = ownerCache.get(c);
        if (cached != null) return cached;
        String o = "?";
        try {
            Class<?> k;
            // Loaded without initialization, so sampling never runs static initializers. The
            // server context loader is the fallback for classes this loader can't see.
            try { k = Class.forName(c, false, TickWatch.class.getClassLoader()); }
            catch (final ClassNotFoundException e) { k = Class.forName(c, false, serverThread.getContextClassLoader()); }
            // Owner from the name of the jar (or directory) the class was loaded from.
            final CodeSource cs = k.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                String path = cs.getLocation().getPath();
                // Classes loaded from a directory have a trailing slash; removing it makes the
                // last path segment the directory name.
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                o = normalizeJarName(path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.jar$", ""));
            }
        } catch (final Throwable ignored) {
        }
        // Reached when loading failed or the class has no code location; "?" stays only for a
        // single-segment class name.
        if ("?".equals(o)) {
            // Fall back to the package: the segment after a com/org/net/io prefix, else the second one.
            final String[] parts = c.split("\\.");
            if (parts.length >= 3 && ("com".equals(parts[0]) || "org".equals(parts[0])
                    || "net".equals(parts[0]) || "io".equals(parts[0]))) o = parts[2];
            else if (parts.length >= 2) o = parts[1];
        }
        // Once the cache is full, new classes are resolved again on every call instead of being
        // stored.
        if (ownerCache.size() < MAX_KEYS) ownerCache.put(c, o);
        return o;
    }

    /**
     * Takes the shortest prefix before any loader tags and the first separator that is followed by
     * an optional "mc" and a digit.
     */
    private static final Pattern JAR_VERSION = Pattern.compile(
            "^(.*?)(?:[-_+](?:fabric|neoforge|forge|quilt))*"
            + "[-_+](?:mc)?\\d.*$", Pattern.CASE_INSENSITIVE);

    /**
     * Strips loader and version suffixes from a jar file name and lower-cases it:
     * {@code capmod-2.5.8-fabric-1.21.1} → {@code capmod},
     * {@code littlecomponents-1.21-4.1.2} → {@code littlecomponents}.
     */
    static String normalizeJarName(final String jar) {
        final Matcher m = JAR_VERSION.matcher(jar);
        final String base = m.matches() ? m.group(1) : jar;
        // If the name begins with its version, the prefix is empty and the full name is kept.
        return (base.isEmpty() ? jar : base).toLowerCase(Locale.ROOT);
    }

    /** True for frames of this mod's own classes or its mixin handlers. */
    public static boolean isOwnFrame(final StackTraceElement frame) {
        if (frame.getClassName().startsWith("com.evtetec.")) return true;
        final Matcher m = MIXIN_HANDLER.matcher(frame.getMethodName());
        return m.find() && "structure_omg_optimization".equals(m.group(1));
    }

    /** Shortened class.method label for histogram/leaf display. */
    public static String name(final StackTraceElement frame) {
        final String c = frame.getClassName();
        // A class without a package keeps its full name, because lastIndexOf returns -1.
        return c.substring(c.lastIndexOf('.') + 1) + "." + frame.getMethodName();
    }

    private static void watch() {
        long last = System.nanoTime();
        long lastWhoLogMs = System.currentTimeMillis();
        long lastWhoNs = 0;
        for (;;) {
            final boolean whoOn = OmgOpt.who;
            final int interval = sampleMs; // local copy: interval and gap agree even if setProfile changes it mid-loop
            try { Thread.sleep(interval); } catch (final InterruptedException e) { return; }
            final long now = System.nanoTime();
            // Time beyond the requested sleep, counted as a JVM pause when large.
            final long gapMs = (now - last) / 1_000_000 - interval;
            last = now;
            final long start = tickStartNs;
            final Thread t = serverThread;
            if (t == null) continue; // no server thread yet
            StackTraceElement[] st = null;
            // Clamp the who interval to 20..200 ms.
            final long whoIntervalNs = Math.max(20, Math.min(200, OmgOpt.whoIntervalMs)) * 1_000_000L;
            if (whoOn && now - lastWhoNs >= whoIntervalNs) {
                lastWhoNs = now;
                // Random delay of up to 10 ms; it is not counted as a pause because last is reset
                // after the who block.
                LockSupport.parkNanos(ThreadLocalRandom.current().nextLong(WHO_JITTER_NS)); // random offset, no lockstep with the tick
                final long t0 = System.nanoTime();
                // Checked again after the delay, since the tick may have ended meanwhile.
                final boolean inTick = tickStartNs != 0;
                WhoTracker.noteSlot(inTick);
                try { if (inTick) st = t.getStackTrace(); }
                catch (final Throwable ex) { WhoTracker.noteError(ex); }
                final long costNs = System.nanoTime() - t0;
                if (st != null) {
                    try { WhoTracker.recordSample(st, costNs); }
                    catch (final Throwable ex) { WhoTracker.noteError(ex); }
                }
                final long nowMs = System.currentTimeMillis();
                final long logIntervalMs = Math.max(10, OmgOpt.whoLogS) * 1000L;
                if (nowMs - lastWhoLogMs >= logIntervalMs) {
                    final String whoLine = WhoTracker.singleLineSummary();
                    if (whoLine != null && !whoLine.contains("no samples")) {
                        EvteTecOptimization.LOGGER.info(whoLine);
                    }
                    lastWhoLogMs = nowMs;
                }
                // Time spent on the who sample is not a JVM pause.
                last = System.nanoTime();
            }
            // Waits until the tick is older than sampleFromMs, or THRESHOLD_MS when that is
            // negative. When a who sample was taken this loop, its stack is reused.
            if (start == 0 || (THRESHOLD_MS <= 0 || (now - start) / 1_000_000 < (sampleFromMs >= 0 ? sampleFromMs : THRESHOLD_MS))) continue;
            if (st == null) try { st = t.getStackTrace(); } catch (final Throwable ignored) { }
            if (st == null) continue;
            synchronized (LOCK) {
                // The start is compared again under LOCK, so samples from a finished tick never
                // mix with the counts for the next tick.
                if (tickStartNs != start) continue; // tick ended while we were sampling; drop
                samples++;
                if (gapMs > 50) pausedMs += gapMs;
                String leaf = null;
                // Count each frame at most once per sample.
                final Set<String> seen = new HashSet<>();
                for (final StackTraceElement f : st) {
                    // The leaf is the first non-JDK frame, and a stack made only of JDK frames is
                    // labelled "(JDK only)".
                    if (generic(f.getClassName())) continue;
                    final String n = name(f);
                    if (leaf == null) leaf = n;
                    // Server loop frames appear in every sample, so they would fill the frame list
                    // without telling anything.
                    if (n.startsWith("MinecraftServer.") || n.startsWith("IntegratedServer.") || n.startsWith("DedicatedServer.")) continue;
                    if (seen.add(n) && (frameCounts.size() < MAX_KEYS || frameCounts.containsKey(n)))
                        frameCounts.merge(n, 1, Integer::sum);
                }
                String culprit;
                try {
                    culprit = WhoTracker.identifyCulprit(st)[0];
                } catch (final Throwable ex) {
                    WhoTracker.noteError(ex);
                    // If identification fails, the sample is still counted and blamed on
                    // minecraft, so the sample totals stay consistent.
                    culprit = "minecraft";
                }
                // Once a map is full only existing keys are updated.
                if (tickMods.size() < MAX_KEYS || tickMods.containsKey(culprit))
                    tickMods.merge(culprit, 1, Integer::sum);
                if (totalModMs.size() < MAX_KEYS || totalModMs.containsKey(culprit))
                    totalModMs.merge(culprit, sampleMs, Integer::sum); // weighted by the sampling interval
                final String key = leaf == null ? "(JDK only)" : leaf;
                if (leafCounts.size() < MAX_KEYS || leafCounts.containsKey(key))
                    leafCounts.merge(key, 1, Integer::sum);
            }
        }
    }
}
