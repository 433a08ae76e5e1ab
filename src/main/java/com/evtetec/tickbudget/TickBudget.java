package com.evtetec.tickbudget;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared per-tick work-slice + time-budget framework.
 *
 * <p>It changes no decision, only <i>how much work a tick may start</i>:
 *
 * <ul>
 *   <li><b>{@link Gate#slice}</b> — a hard cap on how many units an iteration
 *   takes this tick. It is the only part of the framework whose effect does not
 *   depend on the clock.</li>
 *   <li><b>{@link Gate#tickBegin} / {@link Gate#admit} / {@link Gate#tickEnd}</b> —
 *   a millisecond ceiling on the whole iteration. The first unit always runs (no
 *   starvation); everything after the budget is spent is declined.</li>
 *   <li><b>{@link Gate#tickEnd}'s backlog return</b> — true when this tick's
 *   work was cut by the slice or declined by the budget.</li>
 * </ul>
 *
 * <p><b>Resolution chain</b> (first hit wins, file re-read on {@link #reloadConfig()}):
 * <ol>
 *   <li>JVM {@code -Dstructure_omg_optimization.<key>}.</li>
 *   <li>{@code config/structure_omg_optimization.properties}.</li>
 *   <li>Registered defaults.</li>
 * </ol>
 * The master switch is the {@code enabled} key: when it reads false, every gate
 * resolves as disabled and no per-mod switch can turn a mod on.
 *
 * <p>Each {@link Gate} logs {@link Gate#describe()} at most once per
 * {@link #SUMMARY_EVERY_NANOS}, and only when new units were started.
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * private final Gate gate = TickBudget.gate("mymod");
 * gate.tickBegin();
 * for (Unit u : gate.slice(units)) {
 *     if (!gate.admit()) break;      // budget exhausted — the rest runs later
 *     u.run();
 * }
 * boolean backlog = gate.tickEnd();
 * }</pre>
 *
 * @see Gate
 */
public final class TickBudget {

    private static final Logger LOGGER = LoggerFactory.getLogger("structure_omg_optimization");
    private static final String PROP_PREFIX = "structure_omg_optimization.";

    /** Minimum gap between a {@link Gate}'s telemetry lines. */
    private static final long SUMMARY_EVERY_NANOS = 60_000_000_000L;

    /** Hard cap on registered mods, so a buggy registration loop cannot grow the registry without bound. */
    private static final int MAX_MODS = 64;

    /** Key of the family-wide master kill switch — the only key every mod shares. */
    public static final String MASTER_KEY = "enabled";

    /** The three keys that make up a mod's namespace in the chain. */
    public record Keys(String enabled, String slice, String budgetMs) {

        /**
         * The canonical namespace for {@code modKey}:
         * {@code tick_budget.<key>}, {@code tick_budget.<key>.slice} and
         * {@code tick_budget.<key>.budget_ms}.
         */
        public static Keys of(String modKey) {
            String base = "tick_budget." + modKey;
            return new Keys(base, base + ".slice", base + ".budget_ms");
        }
    }

    /**
     * A mod's built-in defaults: the switch, the two caps, and the keys the
     * chain consults for them. A {@code null} key means that setting always
     * uses its default.
     */
    public record Defaults(boolean enabled, int slice, int budgetMs, Keys keys) {}

    /** The resolved settings of one mod, frozen at resolve time. */
    public record Settings(String key, boolean enabled, int slice, int budgetMs) {}

    private static final Map<String, Defaults> DEFAULTS = new ConcurrentHashMap<>();
    private static final Map<String, Gate> GATES = new ConcurrentHashMap<>();

    /** Lazily-read {@code structure_omg_optimization.properties}; see {@link #fileProperties()}. */
    private static volatile Properties fileProps;

    static {
        // Built-in mods whose keys live outside the canonical tick_budget namespace.
        register("roguelike", true, 3, 25, new Keys(
                "roguelike.enabled", "roguelike.rooms_per_tick", "roguelike.room_budget_ms"));
        // A null slice key pins autosave's slice to its default 0, meaning no slice cap.
        register("autosave", true, 0, 8, new Keys(
                "universal.autosave_slice", null, "universal.autosave_slice.budget_ms"));
    }

    private TickBudget() {}

    /** Register a mod's defaults using the canonical {@code tick_budget.<key>} keys. */
    public static void register(String modKey, boolean enabled, int slice, int budgetMs) {
        register(modKey, enabled, slice, budgetMs, Keys.of(modKey));
    }

    /**
     * Register a mod's defaults with explicit keys.
     * Safe to call repeatedly (later values win); the registry refuses to grow
     * past {@value #MAX_MODS} mods.
     */
    public static void register(String modKey, boolean enabled, int slice, int budgetMs, Keys keys) {
        // Re-registering an existing mod is always allowed, even at the cap, so only new keys are
        // refused once 64 are stored.
        if (DEFAULTS.size() >= MAX_MODS && !DEFAULTS.containsKey(modKey)) return;
        DEFAULTS.put(modKey, new Defaults(enabled, Math.max(0, slice), Math.max(0, budgetMs), keys));
    }

    /**
     * The shared, cached {@link Gate} for a mod. Once {@value #MAX_MODS} gates
     * are cached, further mods get a fresh, uncached gate. Cached gates are
     * refreshed by {@link #reloadConfig()}.
     */
    public static Gate gate(String modKey) {
        Gate known = GATES.get(modKey);
        if (known != null) return known;
        // Past the cap the gate is built fresh on every call, so its counters and announce state
        // are lost between calls and reloadConfig() never retunes it.
        if (GATES.size() >= MAX_MODS) return new Gate(resolve(modKey), System::nanoTime);
        // computeIfAbsent keeps concurrent first calls to one shared gate; the size check above is
        // not atomic with it, so the map can slightly exceed 64 under a race.
        return GATES.computeIfAbsent(modKey, k -> new Gate(resolve(k), System::nanoTime));
    }

    /** Snapshot of the cached gates (server/dev introspection). */
    public static List<Gate> gates() {
        return List.copyOf(GATES.values());
    }

    /** A standalone gate over explicit settings and an injected clock — for tests and one-off callers. */
    public static Gate newGate(Settings settings, LongSupplier clockNanos) {
        return new Gate(settings, clockNanos);
    }

    /**
     * Resolve current effective settings for {@code modKey}: JVM property →
     * config-file property → registered default.
     */
    public static Settings resolve(String modKey) {
        return resolve(modKey, TickBudget::lookup);
    }

    /**
     * Like {@link #resolve(String)} with an injectable lookup — the seam tests
     * use to exercise the chain without touching JVM properties or the file.
     */
    public static Settings resolve(String modKey, Function<String, String> source) {
        // An unregistered mod resolves as disabled with zero caps, but still reads its canonical
        // tick_budget keys, so a config entry alone can switch it on.
        Defaults d = DEFAULTS.getOrDefault(modKey, new Defaults(false, 0, 0, Keys.of(modKey)));
        Keys k = d.keys();
        // The master switch defaults to true when absent or unparseable; false here forces every
        // mod off regardless of its own key.
        boolean master = bool(source.apply(MASTER_KEY), true);
        boolean enabled = master && bool(source.apply(k.enabled()), d.enabled());
        // A null key skips the lookup entirely; a negative configured value clamps to 0, which
        // slice() and admit() treat as "no cap".
        int slice = k.slice() == null ? d.slice() : Math.max(0, integer(source.apply(k.slice()), d.slice()));
        int budget = k.budgetMs() == null ? d.budgetMs() : Math.max(0, integer(source.apply(k.budgetMs()), d.budgetMs()));
        return new Settings(modKey, enabled, slice, budget);
    }

    /**
     * First non-null of the JVM property {@code structure_omg_optimization.<key>}
     * and {@code <key>} in the config file.
     */
    public static String config(String key) {
        return lookup(key);
    }

    /** {@link #config} as a boolean. */
    public static boolean configBool(String key, boolean fallback) {
        return bool(lookup(key), fallback);
    }

    /** {@link #config} as an int. */
    public static int configInt(String key, int fallback) {
        return integer(lookup(key), fallback);
    }

    /** Raw lookup, JVM {@code -D} winning over the file — the chain, untyped. */
    private static String lookup(String key) {
        String p = System.getProperty(PROP_PREFIX + key);
        if (p != null) return p;
        return fileProperties().getProperty(key);
    }

    /** {@code config/structure_omg_optimization.properties}, parsed leniently and cached. */
    private static Properties fileProperties() {
        Properties props = fileProps;
        if (props == null) {
            props = new Properties();
            try {
                // The file is read once and cached until reloadConfig(); a missing or broken file
                // caches an empty Properties rather than retrying each lookup.
                String text = Files.readString(
                        Paths.get("config", "structure_omg_optimization.properties"), StandardCharsets.UTF_8);
                props.load(new StringReader(
                        text.startsWith("\uFEFF") ? text.substring(1) : text));
            } catch (Exception ignored) {
                // Absent or malformed: registered defaults win.
            }
            // Two threads may both parse the file on first use; the last write wins and both
            // results are equivalent.
            fileProps = props;
        }
        return props;
    }

    /** Snapshot of the registered defaults, sorted by mod key. */
    public static Map<String, Defaults> defaultsSnapshot() {
        return new TreeMap<>(DEFAULTS);
    }

    /** The raw JVM {@code -D} override for {@code key}, or {@code null}. */
    public static String jvmValue(String key) {
        return System.getProperty(PROP_PREFIX + key);
    }

    /** The raw value for {@code key} in {@code config/structure_omg_optimization.properties}, or {@code null}. */
    public static String fileValue(String key) {
        return fileProperties().getProperty(key);
    }

    /** Drop the cached config-file properties and re-apply every cached gate. */
    public static void reloadConfig() {
        // Clearing the cache first makes the resolve calls below re-read the file.
        fileProps = null;
        for (Gate g : GATES.values()) {
            Settings s = resolve(g.settings().key());
            g.retune(s.enabled(), s.slice(), s.budgetMs());
        }
    }

    static boolean bool(String v, boolean fallback) {
        if (v == null) return fallback;
        // Matching uses Locale.ROOT so case folding does not vary with the default locale; any
        // other word keeps the fallback rather than meaning false.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "1" -> true;
            case "false", "off", "no", "0" -> false;
            default -> fallback;
        };
    }

    static int integer(String v, int fallback) {
        if (v == null) return fallback;
        try {
            // Values are trimmed, so " 25 " parses; overflow past int range raises
            // NumberFormatException and falls back.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The per-mod governor.
     *
     * <p>The per-tick methods are meant for a single thread. Totals are kept in
     * {@link AtomicLong}s so {@link #describe()} may be called from any thread.
     */
    public static final class Gate {

        private volatile Settings settings;
        private final LongSupplier clock;
        private volatile long budgetNanos;

        // Per-tick iteration state.
        private long tickStartNanos;
        private int started;
        private int deferred;
        private boolean sliced;

        // Running totals (AtomicLong only so describe() is safe elsewhere).
        private final AtomicLong ticksWithWork = new AtomicLong();
        private final AtomicLong unitsStarted = new AtomicLong();
        private final AtomicLong unitsDeferred = new AtomicLong();
        private final AtomicLong ticksSliced = new AtomicLong();

        private boolean announced;
        private long lastSummaryNanos;
        private long lastSummaryUnits = -1;

        Gate(Settings settings, LongSupplier clock) {
            this.settings = settings;
            this.clock = clock;
            // Multiplying as long avoids int overflow: 25 ms becomes 25_000_000 ns.
            this.budgetNanos = settings.budgetMs() * 1_000_000L;
        }

        public Settings settings() {
            return settings;
        }

        public boolean enabled() {
            return settings.enabled();
        }

        /** Re-apply settings in place; running counters are preserved. */
        public void retune(boolean enabled, int slice, int budgetMs) {
            Settings s = new Settings(settings.key(), enabled, Math.max(0, slice), Math.max(0, budgetMs));
            // Budget nanos is written before settings so a reader seeing the new settings never
            // pairs them with the old budget.
            this.budgetNanos = s.budgetMs() * 1_000_000L;
            this.settings = s;
        }

        /** Count one unit as deferred in the current iteration without going through {@link #admit()}. */
        public void noteDeferred() {
            // Lets callers report work they skipped themselves, so tickEnd() still reports a
            // backlog.
            if (settings.enabled()) deferred++;
        }

        /** Units admitted in the current iteration (so far). */
        public int started() {
            return started;
        }

        /** Begin one iteration; resets the per-tick counters and samples the clock. Logs once on first use. */
        public void tickBegin() {
            // A disabled gate leaves the per-tick counters untouched, so stale values from an
            // earlier enabled tick remain until re-enabled.
            if (!settings.enabled()) return;
            tickStartNanos = clock.getAsLong();
            started = 0;
            deferred = 0;
            sliced = false;
            if (!announced) {
                announced = true;
                // The first summary window starts at the first tick, so the first telemetry line
                // comes at least 60 s later.
                lastSummaryNanos = tickStartNanos;
                LOGGER.info("[Structure OMG tick-budget] {}: on, slice={} budget={} ms (config: tick_budget.{}[.slice|.budget_ms])",
                        settings.key(), settings.slice(), settings.budgetMs(), settings.key());
            }
        }

        /**
         * Cap a unit list by the slice, returning a head view of it. Marks the
         * tick as sliced (feeds {@link #tickEnd()}'s backlog report).
         */
        public <T> List<T> slice(List<T> units) {
            Settings s = settings;
            // Slice 0 means unlimited; a list no longer than the slice is returned as is and does
            // not mark the tick as sliced.
            if (!s.enabled() || s.slice() <= 0 || units == null || units.size() <= s.slice()) return units;
            sliced = true;
            // The returned view is backed by the caller's list; structural changes to that list
            // while iterating invalidate it.
            return units.subList(0, s.slice());
        }

        /**
         * Admit one more unit this iteration, or decline (and count the
         * decline) when the budget is spent. The first unit of a tick is always
         * admitted. Disabled gates admit unconditionally.
         */
        public boolean admit() {
            if (!settings.enabled()) return true;
            // started > 0 guarantees the first unit always runs even if the clock is already past
            // budget; budget 0 disables the time check.
            if (budgetNanos > 0 && started > 0 && clock.getAsLong() - tickStartNanos >= budgetNanos) {
                deferred++;
                return false;
            }
            started++;
            return true;
        }

        /**
         * Close one iteration: fold the per-tick counters into the totals and
         * log a telemetry line if {@link #SUMMARY_EVERY_NANOS} elapsed since
         * the last one and new units were started.
         *
         * @return {@code true} when work was cut by the slice or declined by the
         *         budget this tick; {@code false} otherwise or when disabled.
         */
        public boolean tickEnd() {
            if (!settings.enabled()) return false;
            boolean backlog = sliced || deferred > 0;
            if (started > 0) {
                ticksWithWork.incrementAndGet();
                unitsStarted.addAndGet(started);
            }
            if (deferred > 0) unitsDeferred.addAndGet(deferred);
            if (sliced) ticksSliced.incrementAndGet();
            long now = clock.getAsLong();
            // The throttle uses the injected clock, so a test clock controls when telemetry fires.
            if (now - lastSummaryNanos >= SUMMARY_EVERY_NANOS) {
                lastSummaryNanos = now;
                long units = unitsStarted.get();
                // Skips the line when no new units started since the last summary, so an idle gate
                // stays silent.
                if (units != lastSummaryUnits) {
                    lastSummaryUnits = units;
                    LOGGER.info("[Structure OMG tick-budget] {}", describe());
                }
            }
            return backlog;
        }

        /** Total iterations in which at least one unit started. */
        public long ticksWithWork() {
            return ticksWithWork.get();
        }

        /** Total units started under this gate. */
        public long unitsStarted() {
            return unitsStarted.get();
        }

        /** Total units declined by the budget (so far; still-queued work re-counts). */
        public long unitsDeferred() {
            return unitsDeferred.get();
        }

        /** Total iterations in which the slice cut the work list. */
        public long ticksSliced() {
            return ticksSliced.get();
        }

        /** One-line human summary — the telemetry payload. */
        public String describe() {
            return settings.key()
                    + ": slice=" + settings.slice()
                    + " budget=" + settings.budgetMs() + " ms"
                    + " | " + unitsStarted.get() + " units in " + ticksWithWork.get() + " ticks"
                    + ", " + ticksSliced.get() + " ticks cut by slice"
                    + ", " + unitsDeferred.get() + " units deferred by budget";
        }
    }
}
