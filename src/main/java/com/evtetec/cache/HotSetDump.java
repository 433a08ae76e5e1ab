package com.evtetec.cache;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dumps the hot set of structure ids seen this session. When enabled, each distinct id passed to
 * {@link #record} is written once (one id per line) to the configured file, which is flushed every
 * 256 lines, on demand and on shutdown.
 *
 * <p>Enabled by the {@code structure_omg_optimization.hotset_dump} system property, or (fallback) a
 * {@code hotset_dump} line in {@code config/structure_omg_optimization.properties}. Off by default.
 *
 * <p>Failures never propagate: a resolve or record failure turns the dump off for the session, a
 * flush failure drops the writer.
 */
public final class HotSetDump {

    private HotSetDump() {
    }

    /**
     * Single lock for the resolve step, the writer and reset, so a reset never interleaves with a
     * half-written line or a half-opened file.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds 64-bit hashes of ids, not the ids. Two ids whose hashes collide count as one, and the
     * second is never written.
     */
    private static final Set<Long> SEEN = ConcurrentHashMap.newKeySet();
    private static volatile boolean resolved;
    private static volatile boolean on;
    /**
     * Stays true after the writer is lost, so record does not reopen the file with
     * TRUNCATE_EXISTING and wipe the lines already dumped. Only reset clears it.
     */
    private static volatile boolean opened;
    private static volatile Path target;
    private static volatile Path configFile = Paths.get("config", "structure_omg_optimization.properties");
    // Guarded by LOCK (the one writer lock); writes are rare once the seen-set dedupes.
    private static BufferedWriter writer;
    private static int sinceFlush;
    private static boolean hookInstalled;

    /** Points the dump at the given properties file and forgets the resolved state. */
    public static void configure(Path propertiesFile) {
        configFile = propertiesFile;
        reset();
    }

    /** Forgets the resolved state + open writer + seen set so the next call re-reads config. */
    public static void reset() {
        synchronized (LOCK) {
            target = null;
            on = false;
            resolved = false;
            opened = false;
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                    // the writer is dropped either way
                }
            }
            writer = null;
            sinceFlush = 0;
            SEEN.clear();
        }
    }

    /** True when this session is dumping. Resolves the switch once, lazily, on first call. */
    public static boolean enabled() {
        if (!resolved) {
            resolveOnce();
        }
        return on;
    }

    private static void resolveOnce() {
        synchronized (LOCK) {
            if (resolved) {
                return;
            }
            // Set before the lookups so a failure below is not retried on every call. The dump
            // stays off until reset.
            resolved = true;
            try {
                String file = System.getProperty("structure_omg_optimization.hotset_dump");
                if (file == null) {
                    Properties props = new Properties();
                    try (InputStream in = Files.newInputStream(configFile)) {
                        props.load(in);
                    }
                    file = props.getProperty("hotset_dump");
                }
                // A blank value counts as unset. A present but blank system property does not fall
                // back to the properties file.
                if (file == null || file.isBlank()) {
                    return; // opt-in: no file => off
                }
                Path path = Paths.get(file.trim());
                Path parent = path.getParent();
                // A relative bare file name has no parent and is accepted. A named parent
                // directory must already exist; none is created.
                if (parent != null && !Files.isDirectory(parent)) {
                    return; // no logging here: this runs on the hot path (record -> enabled)
                }
                target = path;
                on = true;
            } catch (Throwable t) {
                target = null;
                on = false;
            }
        }
    }

    /** Distinct structure ids recorded this session. */
    public static int size() {
        return SEEN.size();
    }

    /** Records a structure id. No-op when off or already seen. */
    public static void record(String id) {
        // enabled() comes last so null or empty ids never trigger the config read.
        if (id == null || id.isEmpty() || !enabled()) {
            return;
        }
        long hash;
        try {
            // FNV-1a 64 over the id's chars.
            hash = 0xcbf29ce484222325L;
            for (int i = 0; i < id.length(); i++) {
                hash ^= id.charAt(i);
                hash *= 0x100000001b3L;
            }
        } catch (Throwable t) {
            return;
        }
        // Dedupe happens before the lock, so repeat ids never contend on LOCK. The id is marked
        // seen even if the write below then fails.
        if (!SEEN.add(hash)) {
            return;
        }
        synchronized (LOCK) {
            try {
                if (writer == null) {
                    Path file = target;
                    // A null target here means reset or a failed resolve raced in after enabled()
                    // returned true.
                    if (file == null || opened) {
                        on = false;       // no target, or the writer was already opened and lost: stop recording
                        return;
                    }
                    writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                    opened = true;
                    // Hook registration happens at most once per JVM, since hookInstalled is never
                    // reset. Later reopenings rely on the same hook.
                    installFlushHook();
                }
                writer.write(id);
                writer.newLine();
                // Example: with 600 distinct ids, flushes happen after the 256th and 512th lines;
                // the last 88 wait for flush() or shutdown.
                if (++sinceFlush >= 256) {
                    writer.flush();
                    sinceFlush = 0;
                }
            } catch (Throwable t) {
                // The writer is dropped without being closed, and opened stays true, so this
                // session never writes again.
                on = false;               // any I/O hiccup: drop recording for this session, never crash
                writer = null;
            }
        }
    }

    /** Flushes the dump file now. Safe no-op when nothing is open. */
    public static void flush() {
        synchronized (LOCK) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (Throwable t) {
                    // Unlike record, this leaves on set; the next new id then finds opened true
                    // and switches the dump off.
                    writer = null;
                }
            }
        }
    }

    private static void installFlushHook() {
        if (hookInstalled) {
            return;
        }
        hookInstalled = true;
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(HotSetDump::flush, "EvteTec-HotSetFlush"));
        } catch (Throwable ignored) {
            // shutdown hooks unavailable: the writer still flushes every 256 lines.
        }
    }
}
