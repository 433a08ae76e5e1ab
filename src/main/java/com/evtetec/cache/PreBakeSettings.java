package com.evtetec.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

/**
 * The pre-bake block of the config file, {@code config/structure_omg_optimization.properties},
 * which also holds the cache size key {@code cache_max_mb}.
 *
 * <ul>
 *   <li>{@code template_cache_prebake} = {@code ask} | {@code auto} | {@code off}</li>
 *   <li>{@code prebake_min_missing}, {@code prebake_min_missing_frac}, {@code prebake_threads}: trigger thresholds and worker count.</li>
 *   <li>{@code cache_max_mb}: cache size in MB.</li>
 * </ul>
 *
 * <p>Without an explicit mode the dedicated server defaults to {@code auto}
 * and the client to {@code ask}. A JVM property
 * {@code -Dstructure_omg_optimization.<key>} overrides the file's line.
 */
public final class PreBakeSettings {
    private PreBakeSettings() {
    }

    static final Path FILE = Paths.get("config", "structure_omg_optimization.properties");
    static final String PREFIX = "structure_omg_optimization.";

    public static BakeConfig loadDefault() {
        return load(FILE);
    }

    /**
     * The settings plus whether a mode was set explicitly, in the file or as a
     * JVM property. The {@link BakeConfig} is the same one {@link #fromProps}
     * would have returned.
     */
    public record Explicit(BakeConfig config, boolean modeSet) {}

    /** {@link #loadExplicit} for the default file. */
    public static Explicit loadExplicitDefault() {
        return loadExplicit(FILE);
    }

    /** The read of {@link #loadExplicitDefault} for an arbitrary file. */
    public static Explicit loadExplicit(Path file) {
        Properties props = new Properties();
        // Any read error, including a malformed file, leaves the properties empty, so every key
        // takes its default.
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException | RuntimeException e) {
            // absent file: all defaults, and an absent mode line below
        }
        // fromProps folds the JVM override into the mode, so whether a mode
        // was chosen at all is asked apart
        boolean modeSet = System.getProperty(PREFIX + "template_cache_prebake") != null
                || props.containsKey("template_cache_prebake");
        return new Explicit(fromProps(props), modeSet);
    }

    /**
     * The mode that actually runs: an explicit choice wins, otherwise
     * {@code auto} on a dedicated server and {@code ask} elsewhere.
     */
    public static String effectiveMode(Explicit settings, boolean dedicated) {
        if (settings.modeSet()) {
            return settings.config().mode();
        }
        return dedicated ? "auto" : "ask";
    }

    /** Reads {@code file}; a missing or unreadable file yields the defaults:
     * {@code ask}, 50 missing templates, a 0.05 missing fraction, automatic
     * thread count and a 512 MB cache. */
    public static BakeConfig load(Path file) {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException | RuntimeException e) {
            // absent file is the common case, defaults apply
        }
        return fromProps(props);
    }

    /** The mapping of {@link #load} applied to already-read properties; the
     * side default of {@link #effectiveMode} is not applied here. */
    private static BakeConfig fromProps(Properties props) {
        // Case-insensitive, so "AUTO" is accepted as auto.
        String mode = get(props, "template_cache_prebake", "ask").toLowerCase(Locale.ROOT);
        if (!mode.equals("ask")
                && !mode.equals("auto")
                && !mode.equals("off")) {
            mode = "ask"; // an unknown mode falls back to ask
        }
        int minMissing = getInt(props, "prebake_min_missing", 50);
        double minMissingFrac = getDouble(props, "prebake_min_missing_frac", 0.05);
        int threads = getInt(props, "prebake_threads", 0);
        long maxMb = getLong(props, "cache_max_mb", 512L);
        // Megabytes to bytes: the default 512 becomes 536870912.
        return new BakeConfig(mode, minMissing, minMissingFrac, threads, maxMb * 1024L * 1024L);
    }

    private static String get(Properties props, String key, String def) {
        // a JVM override wins over the file
        String jvm = System.getProperty(PREFIX + key);
        if (jvm != null) {
            // A set JVM property wins even when it is blank; the parsing helpers then fall back to
            // the default.
            return jvm.trim();
        }
        return props.getProperty(key, def).trim();
    }

    private static int getInt(Properties props, String key, int def) {
        try {
            int v = Integer.parseInt(get(props, key, Integer.toString(def)));
            // Negative counts are clamped to 0; 0 threads means an automatic count in the bake.
            return Math.max(0, v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double getDouble(Properties props, String key, double def) {
        try {
            double v = Double.parseDouble(get(props, key, Double.toString(def)));
            // A negative fraction falls back to the default rather than being clamped; NaN passes
            // through unchanged.
            return v < 0.0 ? def : v;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long getLong(Properties props, String key, long def) {
        try {
            long v = Long.parseLong(get(props, key, Long.toString(def)));
            // At least 1 MB, so a value of 0 or below never yields an empty cache size.
            return Math.max(1L, v);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
