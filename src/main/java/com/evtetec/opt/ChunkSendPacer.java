package com.evtetec.opt;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

/**
 * The chunk-send pacing logic: the per-batch time budget and a batch list whose
 * iteration stops once that budget is spent.
 */
public final class ChunkSendPacer {

    /** Minimum chunks delivered per batch regardless of budget. */
    public static final int MIN_CHUNKS = 4;
    public static final int GRACE_TICKS = 200;
    public static final int TELEPORT_GRACE_TICKS = 60;

    /** Soft whole-tick limit (ms) the send budget respects. */
    public static final int SOFT_TICK_LIMIT_MS = 45;

    private ChunkSendPacer() {}

    /**
     * Nanosecond send budget for one TimedBatch given the batch's soft budget in
     * milliseconds, the current tick's elapsed milliseconds and the backlog streak.
     * Clamped to the headroom left under {@link #SOFT_TICK_LIMIT_MS}, then scaled
     * up by one extra share per 20 streak ticks, at most six times the base.
     */
    public static long budgetNanos(int budgetMs, long tickElapsedMs, int streak) {
        // Past the soft limit the headroom is 0, so the budget is 0 and only MIN_CHUNKS go out.
        long headroomMs = Math.max(0, SOFT_TICK_LIMIT_MS - tickElapsedMs);
        long ms = Math.min(budgetMs, headroomMs);
        // Only the streak scales the budget, capped at five extra shares: streak 0..19 gives 1x,
        // 20..39 gives 2x, 100 or more gives 6x. A negative streak counts as 0. With budgetMs 10,
        // 40 ms elapsed and streak 45, the result is 5 ms * 3 = 15,000,000 ns.
        return ms * 1_000_000L * (1L + Math.min(5, Math.max(0, streak) / 20));
    }

    /**
     * A chunk-send batch: iterating it takes items until the budget elapses,
     * but always at least {@link #MIN_CHUNKS}. The positions past the cut are
     * added to the pending set so they can be sent later.
     */
    public static final class TimedBatch<T> extends AbstractList<T> {
        private final List<T> all;
        private final ToLongFunction<T> key;
        private final LongSet pending;
        private final long budgetNs;
        private final LongSupplier clock;
        /**
         * -1 means the clock has not been read yet; the first hasNext call starts the budget.
         */
        private long startNs = -1L;
        /**
         * -1 while uncut; once set, size() and every later iteration stop at this index.
         */
        private int cutAt = -1;
        /**
         * Guards finish so the counters are bumped once per batch, even when it is iterated again.
         */
        private boolean finished;

        public TimedBatch(List<T> all, ToLongFunction<T> key,
                          LongSet pending, long budgetNs, LongSupplier clock) {
            this.all = all;
            this.key = key;
            this.pending = pending;
            this.budgetNs = budgetNs;
            this.clock = clock;
            OmgOpt.CHUNKSEND_BATCHES.incrementAndGet();
        }

        @Override public T get(int index) { return all.get(index); }
        /**
         * Before a cut this reports the full list, so a size read before iterating may differ from
         * what iteration yields.
         */
        @Override public int size() { return cutAt >= 0 ? cutAt : all.size(); }
        @Override public boolean isEmpty() { return all.isEmpty(); }

        /** True once iteration has truncated this batch at the time budget. */
        public boolean wasCut() { return cutAt >= 0; }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<>() {
                private int i;

                @Override
                public boolean hasNext() {
                    // The start is shared by every iterator of this batch, so a second pass runs
                    // against the time already used.
                    if (startNs < 0) startNs = clock.getAsLong();
                    if (cutAt >= 0) return i < cutAt; // already cut
                    int n = all.size();
                    if (i >= n) {
                        finish(n);
                        return false;
                    }
                    // The first MIN_CHUNKS items go out without a clock check, so even a zero
                    // budget sends four.
                    if (i >= MIN_CHUNKS
                            && clock.getAsLong() - startNs >= budgetNs) {
                        // Cut: the remaining positions are deferred to the pending set.
                        cutAt = i;
                        // Every skipped position is handed to the pending set; the set absorbs
                        // keys that are already present.
                        for (int j = i; j < n; j++) pending.add(key.applyAsLong(all.get(j)));
                        OmgOpt.CHUNKSEND_PACED.incrementAndGet();
                        OmgOpt.CHUNKSEND_DEFERRED.addAndGet(n - i);
                        finish(i);
                        return false;
                    }
                    return true;
                }

                @Override
                public T next() {
                    int n = all.size();
                    // Checked again here so next() never goes past a cut made by hasNext().
                    boolean hasMore = cutAt >= 0 ? i < cutAt : i < n;
                    if (!hasMore) throw new NoSuchElementException();
                    return all.get(i++);
                }
            };
        }

        private void finish(int sent) {
            if (finished) return;
            finished = true;
            // Clamped at 0 so a clock that steps backwards cannot lower the totals.
            long used = Math.max(0, clock.getAsLong() - startNs);
            OmgOpt.CHUNKSEND_SENT.addAndGet(sent);
            OmgOpt.CHUNKSEND_NANOS.addAndGet(used);
            OmgOpt.CHUNKSEND_MAX_NS.accumulateAndGet(used, Math::max);
        }
    }

}
