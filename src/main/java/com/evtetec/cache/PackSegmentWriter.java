package com.evtetec.cache;

import com.evtetec.EvteTecOptimization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a stream of baked gzip-NBT members into pack segments:
 * <ul>
 *   <li><b>Thresholds</b>: a segment flushes when it reaches {@code maxEntries} members or
 *       {@code maxBytes} of payload, whichever first.</li>
 *   <li><b>Fallback</b>: when {@link PackSession#writeSegment} refuses a segment (returns no name)
 *       or throws, each member goes out as a per-file entry instead. Members whose per-file write
 *       fails as well are remembered as dropped.</li>
 *   <li><b>Once closed</b>, {@link #add} writes per-file directly.</li>
 * </ul>
 * All public methods synchronize on the writer, so it can be fed from several threads.
 */
public final class PackSegmentWriter {

    private final int maxEntries;
    private final long maxBytes;
    private final boolean force;
    private final int dataVersion;
    private final List<StructurePackStore.Payload> pending = new ArrayList<>();
    private final List<String> dropped = new ArrayList<>();
    private long pendingBytes;
    private int segmentsWritten;
    private int entriesWritten;
    private long bytesWritten;
    private int failures;
    private int perFileFallbacks;
    private boolean closed;

    public PackSegmentWriter(int maxEntries, long maxBytes, boolean force, int dataVersion) {
        this.maxEntries = Math.max(1, maxEntries);
        this.maxBytes = Math.max(1L, maxBytes);
        this.force = force;
        this.dataVersion = dataVersion;
    }

    /** Queues the member and flushes on a threshold; ignores null keys or members. */
    public synchronized void add(String key, byte[] gzipMember) {
        // Null entries are dropped silently; they never count as dropped keys.
        if (gzipMember == null || key == null) {
            return;
        }
        // After close, members skip the thresholds entirely and each one is written per-file at
        // once.
        if (closed) {
            writePerFile(key, gzipMember);
            return;
        }
        pending.add(new StructurePackStore.Payload(key, gzipMember));
        pendingBytes += gzipMember.length;
        // Example: maxEntries=512, maxBytes=8 MB — 512 small members flush on count; one 9 MB
        // member flushes alone on bytes.
        if (pending.size() >= maxEntries || pendingBytes >= maxBytes) {
            flushLocked();
        }
    }

    /** Writes the pending burst as one segment (partial segments are written as-is). */
    public synchronized void flush() {
        flushLocked();
    }

    private void flushLocked() {
        if (pending.isEmpty()) {
            return;
        }
        // The queue is copied and cleared first, so a throwing writeSegment cannot leave members
        // queued and written twice on the next flush.
        List<StructurePackStore.Payload> burst = new ArrayList<>(pending);
        pending.clear();
        pendingBytes = 0L;
        boolean written = false;
        try {
            String name = PackSession.writeSegment(burst, force);
            if (name == null) {
                failures++;
            } else {
                written = true;
                segmentsWritten++;
                entriesWritten += burst.size();
                for (StructurePackStore.Payload p : burst) {
                    bytesWritten += p.bytes().length;
                }
            }
        } finally {
            // A refused segment (null name) and a thrown error both go to per-file here. A
            // throwable still propagates to the caller after the fallback.
            if (!written) {
                // Fallback must run even if an unchecked throwable escaped writeSegment.
                for (StructurePackStore.Payload p : burst) {
                    writePerFile(p.key(), p.bytes());
                }
            }
        }
    }

    private void writePerFile(String key, byte[] gzipMember) {
        try {
            TemplateCacheStore.writeEntry(TemplateCacheKeys.entryPath(key, dataVersion), gzipMember);
            // Writes made directly after close also count as fallbacks.
            perFileFallbacks++;
        } catch (IOException | RuntimeException e) {
            // Remembered so the caller can collect it through takeDropped(); only the first few are logged.
            dropped.add(key);
            // All failing keys are kept, but only the first three are logged after each
            // takeDropped clears the list.
            if (dropped.size() <= 3) {
                EvteTecOptimization.LOGGER.warn("[Structure OMG Pack] cannot write {} per-file either; it stays uncached this session", key);
            }
        }
    }

    /** Flushes the tail and refuses any further batches (they go out per-file). Idempotent. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        flushLocked();
        // Set after the flush, so the tail goes to a segment rather than per-file.
        closed = true;
    }

    public synchronized int segmentsWritten() { return segmentsWritten; }

    public synchronized int entriesWritten() { return entriesWritten; }

    public synchronized long bytesWritten() { return bytesWritten; }

    public synchronized int pending() { return pending.size(); }

    public synchronized int failures() { return failures; }

    /** Takes (and clears) the keys whose per-file write failed, so nothing on disk holds them. */
    public synchronized List<String> takeDropped() {
        if (dropped.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>(dropped);
        dropped.clear();
        return out;
    }

    public synchronized int droppedCount() {
        return dropped.size();
    }

    public synchronized int perFileFallbacks() {
        return perFileFallbacks;
    }

    public synchronized String describe() {
        // A writer whose segments were all refused still reports counts here, because failures is
        // nonzero.
        if (segmentsWritten == 0 && failures == 0) {
            return "pack: no session, per-file entries only";
        }
        return String.format("pack: %d entries in %d segments (%.1f MB, %d refused, %d written per-file as fallback)",
                entriesWritten, segmentsWritten, bytesWritten / 1_048_576.0, failures, perFileFallbacks);
    }
}
