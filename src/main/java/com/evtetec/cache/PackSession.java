package com.evtetec.cache;

import com.evtetec.EvteTecOptimization;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.nbt.CompoundTag;

/**
 * The single owner of the pack store's lifecycle: opened, closed, and read
 * through by every consult site.
 */
public final class PackSession {
    private PackSession() {}

    /**
     * Null between sessions; open swaps a new store in only after close has cleared the old one,
     * so readers see either a live store or null, never a closed one.
     */
    private static final AtomicReference<StructurePackStore> CURRENT = new AtomicReference<>();

    /**
     * The data version the open pack was built for. -1 means: no pack.
     */
    private static volatile int currentDataVersion = -1;
    /**
     * Set once and never cleared, so the missing-session notice in writeSegment is logged at most
     * once per process.
     */
    private static volatile boolean openWarningLogged;

    /** The open store, or null when no session is open. */
    public static StructurePackStore current() {
        return CURRENT.get();
    }

    /** Per-session lookup counters (reset on open). */
    private static final AtomicLong PACK_HITS = new AtomicLong();
    private static final AtomicLong PACK_MISSES = new AtomicLong();

    public static void countHit() {
        PACK_HITS.incrementAndGet();
    }

    public static void countMiss() {
        PACK_MISSES.incrementAndGet();
    }

    /** Where the pack for a data version lives: {@code pack/v<dv>/} beside the
     * per-file cache directory. */
    public static Path packDir(int dataVersion) {
        return TemplateCacheKeys.CACHE_DIR.getParent().resolve("pack").resolve("v" + dataVersion);
    }

    /** Open the pack for a world's data version. */
    public static void open(int dataVersion, int maxSegments) {
        // This value is overwritten at once by openAt, which derives the version again from the
        // directory name; packDir always names it v<dv>, so the two agree.
        currentDataVersion = dataVersion;
        openAt(packDir(dataVersion), maxSegments);
    }

    /** Open whatever pack a directory holds; the data version comes from the
     * directory's own `v<dv>` name when present. */
    public static void openAt(Path dir, int maxSegments) {
        // Closing first means a failed open below leaves no session at all rather than the
        // previous pack.
        close();
        currentDataVersion = -1;
        // a name that does not decode leaves the version at -1
        java.nio.file.Path name = dir.getFileName();
        if (name != null && name.toString().startsWith("v")) {
            try {
                // A name such as "vX" or a bare "v" throws and keeps -1; "v3465" gives 3465.
                currentDataVersion = Integer.parseInt(name.toString().substring(1));
            } catch (NumberFormatException notAVersion) {
                currentDataVersion = -1;
            }
        }
        // Counters restart per session, even when the open below fails.
        PACK_HITS.set(0L);
        PACK_MISSES.set(0L);
        try {
            // On failure CURRENT stays null from the close above, so every read answers absent and
            // isOpen is false.
            CURRENT.set(StructurePackStore.open(dir, maxSegments));
        } catch (IOException | RuntimeException e) {
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG Pack] cannot open the pack: {}", e.toString());
        }
    }

    /** The data version the open pack was built for, or -1 when no pack is open. */
    public static int currentDataVersion() {
        // Guarded by the store as well, because a failed open may have left a decoded version
        // behind with no store.
        return CURRENT.get() == null ? -1 : currentDataVersion;
    }

    /** Close the current session's store, if any. */
    public static void close() {
        currentDataVersion = -1;
        // getAndSet hands the store to exactly one closer, so two concurrent close calls never
        // close it twice.
        StructurePackStore store = CURRENT.getAndSet(null);
        if (store != null) {
            store.close();
        }
    }

    /** Whether a session is open. */
    public static boolean isOpen() {
        return CURRENT.get() != null;
    }

    /** Ends the session by closing its store. */
    public static void finalizeSegments() {
        close();
    }

    public static boolean has(String key) {
        StructurePackStore store = CURRENT.get();
        return store != null && store.has(key);
    }

    public static byte[] read(String key) {
        StructurePackStore store = CURRENT.get();
        // A null result means no session or no entry; callers cannot tell the two apart.
        return store == null ? null : store.read(key);
    }

    public static CompoundTag readTag(String key) {
        StructurePackStore store = CURRENT.get();
        return store == null ? null : store.readTag(key);
    }

    /** Write one pack segment to the session's current store, re-read per
     * call. Null when no session is open (logged once) or the write failed. */
    public static String writeSegment(List<StructurePackStore.Payload> payloads, boolean force) {
        // Read once per call so a concurrent close or reopen cannot swap the store between the
        // null check and the write.
        StructurePackStore store = CURRENT.get();
        if (store == null) {
            if (!openWarningLogged) {
                openWarningLogged = true;
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG Pack] no pack session: the bake writes per-file entries only");
            }
            return null;
        }
        try {
            return store.writeSegment(payloads, force);
        } catch (IOException e) {
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG Pack] cannot write a segment: {}", e.toString());
            // Only IOException is caught here; a RuntimeException from the store reaches the
            // caller.
            return null;
        }
    }

    public static String describe() {
        StructurePackStore store = CURRENT.get();
        if (store == null) {
            return "no pack session";
        }
        java.util.List<String> refused = store.refusedSegments();
        int bad = store.refusedTotal();
        // Index time is kept in nanoseconds; dividing by 1e6 prints milliseconds, e.g. 2500000 ns
        // as "3 ms" with %.0f.
        return String.format(
                "%d entries in %d segments (indexed in %.0f ms), %d hits from a segment,"
                + " %d pack lookups fell through to a per-file entry%s%s",
                store.entryCount(), store.segmentCount(), store.indexNanos() / 1e6, PACK_HITS.get(),
                PACK_MISSES.get(),
                store.corruptEntries() == 0 ? "" : "; " + store.corruptEntries() + " entries dropped as corrupt",
                // refused segments, with the first one named when known
                bad == 0 ? "" : "; " + bad + " segment(s) refused"
                        + (!refused.isEmpty() ? " (first: " + refused.get(0) + ")" : ""));
    }
}
