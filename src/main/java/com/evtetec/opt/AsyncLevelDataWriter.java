package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Writes level.dat off the calling thread. The caller builds the CompoundTag; this class only
 * does the file I/O on a dedicated writer thread.
 *
 * <ul>
 *   <li><b>Coalescing:</b> The pending tag is held in a single map slot per level directory.
 *       A newer save overwrites the slot, so only the latest state reaches the disk.</li>
 *   <li><b>Safety:</b> A shutdown hook flushes the pending slots synchronously.</li>
 *   <li><b>Locking:</b> {@code LOCK} protects the slots and the scheduled flag;
 *       {@code WRITE_LOCK} serializes the I/O phase.</li>
 * </ul>
 */
public final class AsyncLevelDataWriter {

    /** Writer executor. Single-threaded to prevent file write conflicts. */
    private static final ExecutorService WRITER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a pending write never keeps the JVM alive; the shutdown hook covers the final
        // flush instead.
        Thread t = new Thread(r, "EvteTec-LevelDat-Writer");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private static final Object LOCK = new Object();
    private static final Object WRITE_LOCK = new Object();
    /**
     * LinkedHashMap keeps directories in first-queued order; re-putting an existing key replaces
     * the tag but keeps its position.
     */
    private static final Map<LevelStorageSource.LevelDirectory, CompoundTag> PENDING = new LinkedHashMap<>();
    /**
     * True while a drain run is queued or running; guarded by LOCK so at most one run is scheduled
     * at a time.
     */
    private static boolean scheduled = false;

    /** Test hooks: simulate a slow disk and a failed writer start. */
    public static volatile long testSlowWriteMs = Long.getLong("structure_omg_optimization.test_slow_write_ms", 0L);
    public static volatile boolean testFailStart = false;

    static {
        try {
            // Registration can fail once the JVM is already shutting down; that is swallowed so
            // class loading still succeeds.
            Thread shutdownHook = new Thread(AsyncLevelDataWriter::flushSync, "EvteTec-LevelData-ShutdownHook");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (Throwable ignored) {
        }
    }

    public static void init() {} // ensures static initializer runs

    private AsyncLevelDataWriter() {} // static util class

    /**
     * Receives a pre-built CompoundTag copy and writes it asynchronously.
     *
     * @param levelDirectory target level directory
     * @param tagCopy current server state CompoundTag deep copy
     */
    public static void writeAsync(LevelStorageSource.LevelDirectory levelDirectory, CompoundTag tagCopy) {
        if (levelDirectory == null || tagCopy == null) return;
        boolean startFailed = false;
        synchronized (LOCK) {
            // Putting before the scheduled check means a running drain picks this entry up even if
            // no new run is started.
            PENDING.put(levelDirectory, tagCopy);
            if (!scheduled) {
                scheduled = true;
                try {
                    if (testFailStart)
                        throw new OutOfMemoryError("test: unable to create native thread");
                    WRITER_EXECUTOR.execute(AsyncLevelDataWriter::drainQueue);
                } catch (Throwable t) {
                    // The writer thread could not be started: write the queued entry
                    // synchronously below instead of letting the save get lost.
                    scheduled = false;
                    startFailed = true;
                    EvteTecOptimization.LOGGER.error(
                            "[Structure OMG] The level.dat writer could not be started ({}); writing level.dat on the server thread",
                            t.toString());
                }
            }
        }
        // Outside LOCK, so other submitters aren't blocked during the disk I/O.
        if (startFailed) {
            flush();
        }
    }

    private static void drainQueue() {
        try {
            while (true) {
                // WRITE_LOCK is taken before LOCK here and in flush(), the same order everywhere,
                // so the two can't deadlock.
                synchronized (WRITE_LOCK) {
                    Map.Entry<LevelStorageSource.LevelDirectory, CompoundTag> entry;
                    synchronized (LOCK) {
                        entry = poll();
                        if (entry == null) {
                            // Cleared under LOCK together with the empty poll, so a writeAsync()
                            // racing with this exit sees either the entry taken or scheduled false
                            // and starts a new run.
                            scheduled = false;
                            return;
                        }
                    }
                    writeLevelDataDirect(entry.getKey(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            // `scheduled` must be reset, or later writeAsync() calls would queue entries that
            // no run ever drains; the next save starts a fresh run.
            synchronized (LOCK) {
                scheduled = false;
            }
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG] The level.dat writer run ended with {}; the next save starts a new one",
                    t.toString());
        }
    }

    /** Removes and returns the first queued entry; callers hold LOCK. Returns null if empty. */
    private static Map.Entry<LevelStorageSource.LevelDirectory, CompoundTag> poll() {
        Iterator<Map.Entry<LevelStorageSource.LevelDirectory, CompoundTag>> it = PENDING.entrySet().iterator();
        if (!it.hasNext()) return null;
        Map.Entry<LevelStorageSource.LevelDirectory, CompoundTag> e = it.next();
        it.remove();
        // A detached copy is returned because the iterator's entry must not be used after removal.
        return Map.entry(e.getKey(), e.getValue());
    }

    /**
     * Writes level.dat through a temp file and {@code Util.safeReplaceFile}; failures are logged.
     */
    private static void writeLevelDataDirect(LevelStorageSource.LevelDirectory levelDirectory, CompoundTag tag) {
        Path path = levelDirectory.path();
        Path tempFile = null;
        try {
            // test-only, off unless the jvm flag is set: simulate a slow disk
            long slow = testSlowWriteMs;
            if (slow > 0) {
                Thread.sleep(slow);
            }
            // The temp file is created in the level directory itself so the replace stays on one
            // file system.
            tempFile = Files.createTempFile(path, "level", ".dat");
            NbtIo.writeCompressed(tag, tempFile);
            Path oldDataFile = levelDirectory.oldDataFile();
            Path dataFile = levelDirectory.dataFile();
            // Keeps the previous level.dat as the old data file while swapping the new one in.
            Util.safeReplaceFile(dataFile, tempFile, oldDataFile);
        } catch (Exception | LinkageError | StackOverflowError e) {
            EvteTecOptimization.LOGGER.error("[Structure OMG] Failed to asynchronously save level.dat to {}", path, e);
        } finally {
            if (tempFile != null) {
                try {
                    // After a successful replace the temp file is normally gone, so this only
                    // cleans up after a failed write.
                    Files.deleteIfExists(tempFile);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Synchronously writes every pending entry.
     * Holds WRITE_LOCK per write so no I/O overlaps with the drain thread.
     */
    public static void flush() {
        while (true) {
            // Each entry is taken and written under WRITE_LOCK, so a drain write already in
            // progress finishes before flush() continues, and flush() returns only after that
            // in-flight write is done.
            synchronized (WRITE_LOCK) {
                Map.Entry<LevelStorageSource.LevelDirectory, CompoundTag> entry;
                synchronized (LOCK) {
                    entry = poll();
                }
                if (entry != null) {
                    writeLevelDataDirect(entry.getKey(), entry.getValue());
                    continue;
                }
                return; // queue was empty
            }
        }
    }

    /** Alias for flush(); used by the shutdown hook. */
    public static void flushSync() {
        flush();
    }

    /** Writes all pending entries before returning; implemented via flush(). */
    public static void barrier() {
        flush();
    }

    /** Drops all pending entries. */
    public static void reset() {
        synchronized (LOCK) {
            // Queued tags are discarded without being written; a drain run in progress finishes
            // only the entry it already took.
            PENDING.clear();
        }
    }
}
