package com.evtetec.cache;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

/**
 * Bounded, de-duplicated queue that hands structure fills to a background
 * consumer.
 *
 * <p>Thread model:
 * <ul>
 *   <li>{@link #offer} may be called from any thread. Only the small
 *   queue/dedup update is synchronised.</li>
 *   <li>{@link #drain} never holds the lock while delivering an entry to the
 *   sink, so a slow sink cannot block producers.</li>
 * </ul>
 */
public final class BackgroundBakeQueue {

    /** Hard cap on queued entries. Beyond this new fills are dropped
     * and counted. */
    public static final int CAPACITY = 512;

    /** First {@value} drops are logged at INFO; the rest are counted silently. */
    private static final long DROP_LIMIT = 3;
    /**
     * The counter is static, so the log cap is shared by every queue instance, not counted per
     * queue.
     */
    private static final AtomicLong LOGGED_DROPS = new AtomicLong();

    /** One accepted fill awaiting background bake. */
    public record Entry(String key, String sourceId, CompoundTag tag) {}

    private final Deque<Entry> pending = new ArrayDeque<>();
    /** Union of queued keys and keys currently being drained (between poll and
     * sink completion). Cleared per key after the sink returns. */
    private final Set<String> seen = new HashSet<>(); // guarded by pending

    private final AtomicLong queued = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong handedOff = new AtomicLong();
    private final AtomicLong sinkErrors = new AtomicLong();
    private final AtomicLong nullTags = new AtomicLong();
    private volatile int peakPending;

    /**
     * Enqueue one fill for background bake.
     *
     * @param key chunk key
     * @param sourceId identity of the source structure
     * @param tag the fill data; deep-copied so the producer never observes
     * background mutation.
     * @return true if accepted; false if dropped by capacity/dedup/null-tag
     */
    public boolean offer(String key, String sourceId, CompoundTag tag) {
        if (key == null || key.isEmpty()) return false;
        if (tag == null) {
            nullTags.incrementAndGet();
            return false;
        }

        final boolean full;
        final boolean duplicate;
        final int sizeAt;
        final long totalAt;
        synchronized (pending) {
            full = pending.size() >= CAPACITY;
            // The dedup add happens only when there is room, so a full queue never reserves a key.
            duplicate = !full && !seen.add(key);
            if (!full && !duplicate) {
                // copy only after accepting: a dropped entry costs nothing.
                pending.addLast(new Entry(key, sourceId, tag.copy()));
                if (pending.size() > peakPending) peakPending = pending.size();
            }
            sizeAt = pending.size();
        }
        if (full || duplicate) {
            totalAt = dropped.incrementAndGet();
            // Counted outside the lock; the first DROP_LIMIT drops across all queues are logged,
            // the rest only counted.
            if (LOGGED_DROPS.incrementAndGet() <= DROP_LIMIT) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG B26] background fill {} ({} pending, total {} drops) for {}",
                        full ? "queue full" : "duplicate key", sizeAt, totalAt, key);
            }
            return false;
        }
        queued.incrementAndGet();
        return true;
    }

    public int pending() {
        synchronized (pending) { return pending.size(); }
    }

    public long queued() { return queued.get(); }
    public long dropped() { return dropped.get(); }
    public long handedOff() { return handedOff.get(); }
    public long sinkErrors() { return sinkErrors.get(); }
    public long nullTags() { return nullTags.get(); }
    public int peakPending() { return peakPending; }

    /**
     * Drain up to {@code atMost} entries, handing each to {@code sink} outside
     * the lock, so producers are never blocked behind the sink. Exceptions
     * thrown by the sink are counted, never rethrown, so a bad entry cannot
     * kill the worker thread.
     *
     * @return entries handed to the sink on this call
     */
    public int drain(int atMost, Consumer<Entry> sink) {
        if (atMost <= 0 || sink == null) return 0;
        int done = 0;
        for (; done < atMost; done++) {
            final Entry entry;
            synchronized (pending) {
                // Only the poll holds the lock, so the sink runs unlocked.
                entry = pending.pollFirst();
            }
            if (entry == null) break;
            // the seen-set slot is freed after the sink returns, so a
            // producer re-offering this key while its fill is still baking is
            // dropped by dedup.
            try {
                sink.accept(entry);
                handedOff.incrementAndGet();
            } catch (Throwable t) {
                // Sink errors still free the key in finally, so that key can be offered again.
                sinkErrors.incrementAndGet();
            } finally {
                synchronized (pending) {
                    seen.remove(entry.key());
                }
            }
        }
        return done;
    }
}
