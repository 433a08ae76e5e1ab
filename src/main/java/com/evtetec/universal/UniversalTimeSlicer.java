package com.evtetec.universal;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Splits long heavy structure-generation work into per-pass budgets so the
 * server thread stays responsive.
 *
 * <p>Accepts <em>pass-boundary</em> callbacks (Runnables that hold/continue
 * the operation at each gate), not fine-grained block-by-block callbacks.
 *
 * <p>Deferred work queue uses a {@link ConcurrentLinkedQueue} so tasks can
 * be produced from any thread but drained on the server thread. Drain
 * respects a wall-clock budget so a single tick never overshoots.
 */
public final class UniversalTimeSlicer {
    public static final long DEFAULT_BUDGET_NANOS = 12_000_000L; // 12ms
    private static volatile long currentBudgetNanos = DEFAULT_BUDGET_NANOS;
    private static final ConcurrentLinkedQueue<Runnable> DEFERRED_PIECES = new ConcurrentLinkedQueue<>();

    public static final AtomicLong TOTAL_TIME_SLICES = new AtomicLong();
    public static final AtomicLong TOTAL_DEFERRED_RUNNABLES = new AtomicLong();

    private UniversalTimeSlicer() {
    }

    /**
     * Set the per-operation budget in milliseconds.
     * Config says e.g. 12ms, convert to nanos once.
     */
    public static void setBudgetMs(long budgetMs) {
        // Negative or zero ms gives a non-positive budget, so hasTimeRemaining() reports false
        // immediately; 12 ms becomes 12_000_000 ns.
        currentBudgetNanos = budgetMs * 1_000_000L;
    }

    /**
     * Raw budget nanos for sites that compute their own deadline against their own clock.
     */
    public static long getBudgetNanos() {
        return currentBudgetNanos;
    }

    /**
     * Check whether the per-tick slice has been spent.
     * Call this inside a loop: if the tick has run out of time, dump the
     * remaining work into {@link #deferPiece(Runnable)}.
     */
    public static boolean hasTimeRemaining(long tickStartTimeNanos) {
        return System.nanoTime() - tickStartTimeNanos < currentBudgetNanos;
    }

    /**
     * Enqueue a piece of work to run later. {@code null} is ignored.
     */
    public static void deferPiece(Runnable pieceRunnable) {
        if (pieceRunnable != null) {
            DEFERRED_PIECES.offer(pieceRunnable);
            TOTAL_DEFERRED_RUNNABLES.incrementAndGet();
            TOTAL_TIME_SLICES.incrementAndGet();
        }
    }

    /**
     * Drain deferred work for up to {@code maxDrainBudgetNanos}. Returns the
     * number of pieces executed. Any remaining work is left in the queue
     * and a future tick can continue draining.
     */
    public static int drainDeferredTasks(long maxDrainBudgetNanos) {
        if (DEFERRED_PIECES.isEmpty()) return 0;
        // Long.MAX_VALUE means drain without a deadline; it is special-cased because adding it to
        // nanoTime would overflow.
        long deadline = maxDrainBudgetNanos == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : System.nanoTime() + maxDrainBudgetNanos;
        int executed = 0;
        Runnable task;
        // The deadline is checked before each poll, so one long task can still overrun it; tasks
        // deferred while draining may run in the same drain.
        while ((deadline == Long.MAX_VALUE || System.nanoTime() < deadline)
                && (task = DEFERRED_PIECES.poll()) != null) {
            // An exception from a task propagates and stops the drain; tasks already polled are
            // not requeued.
            task.run();
            executed++;
        }
        return executed;
    }

    public static int pendingTasksCount() {
        // ConcurrentLinkedQueue.size() walks the whole queue, so this is O(n) and only approximate
        // under concurrent changes.
        return DEFERRED_PIECES.size();
    }
}
