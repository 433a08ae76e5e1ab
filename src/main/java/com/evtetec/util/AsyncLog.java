package com.evtetec.util;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A tiny off-thread log writer. Diagnostic lines travel through a bounded queue and a single
 * writer daemon thread forwards them to the real {@code Logger}, so a caller never stalls on a
 * log append.
 *
 * <p>When the queue is full under an extreme flood, lines are dropped and a summary of the
 * drop count is written by the writer thread in its idle moments.</p>
 */
public final class AsyncLog
{
    /** Hard bound on queued lines. */
    static final int CAPACITY = 8192;

    /** Lines pending for the writer thread. */
    private static volatile ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(CAPACITY);
    private static volatile Thread writer;
    private static volatile boolean hookAdded;
    /** Off = {@link #info} writes the line directly on the calling thread instead of queueing it. */
    private static volatile boolean enabled = true;
    /** Where the writer sends lines. The default forwards to the mod logger at INFO. */
    private static volatile Consumer<String> sink = line -> EvteTecOptimization.LOGGER.info(line);
    /** Tasks run on the writer thread when it has nothing to write (e.g. {@link LogFloodGuard}). */
    private static final CopyOnWriteArrayList<Runnable> IDLE_TASKS = new CopyOnWriteArrayList<>();

    private static final AtomicLong queued = new AtomicLong();
    private static final AtomicLong written = new AtomicLong();
    private static final AtomicLong dropped = new AtomicLong();
    private static long droppedReported;

    private AsyncLog() {}

    public static void setEnabled(boolean on) { enabled = on; }
    public static boolean isEnabled() { return enabled; }

    /**
     * Queue one line for the log writer. Never blocks; a full queue drops the line and counts it.
     * When disabled, or when no writer thread can be started, the line is written directly.
     */
    public static void info(String line)
    {
        // Each branch returns after one step, so a line is queued, dropped or written directly,
        // never two of these.
        if (enabled && ensureWriter()) {
            // offer never waits: on a full queue it returns false at once and the caller's thread
            // is not held up.
            if (queue.offer(line)) {
                // queued counts only accepted lines; flush compares it with written to decide the
                // queue has drained.
                queued.incrementAndGet();
            } else {
                dropped.incrementAndGet();
            }
            return;
        }
        // With the writer off or unstartable the line goes to the sink on this thread, so a line
        // is still written.
        deliver(line);
    }

    /** Register a task for the writer thread's idle moments (used by the log-flood guard). */
    public static void addIdleTask(Runnable task)
    {
        IDLE_TASKS.add(task);
        // Starting the writer here lets idle tasks run even before any line is logged.
        ensureWriter();
    }

    public static long queuedLines() { return queued.get(); }
    public static long writtenLines() { return written.get(); }
    public static long droppedLines() { return dropped.get(); }

    /** Block until everything queued so far has been written, or {@code timeoutMs} passes. Returns whether it drained. */
    public static boolean flush(long timeoutMs)
    {
        // timeoutMs is in milliseconds and nanoTime in nanoseconds: 2000 ms becomes 2,000,000,000
        // ns.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < end) {
            // An empty queue alone is not enough: the writer may hold a polled line it has not yet
            // delivered, and written catches up with queued only after delivery.
            if (queue.isEmpty() && written.get() >= queued.get()) {
                return true;
            }
            try {
                Thread.sleep(2L);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller can still see it, and report not
                // drained.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a drain that finished during the final sleep still
        // counts.
        return queue.isEmpty() && written.get() >= queued.get();
    }

    private static void deliver(String line)
    {
        // A failing sink must never kill the writer thread or throw into a caller of info.
        try {
            sink.accept(line);
        } catch (Throwable ignored) {
        }
    }

    private static boolean ensureWriter()
    {
        Thread t = writer;
        // Fast path without the lock; the second check under the lock stops two callers starting
        // two writers.
        if (t != null && t.isAlive()) return true;
        synchronized (AsyncLog.class) {
            t = writer;
            if (t != null && t.isAlive()) return true;
            try {
                t = new Thread(AsyncLog::run, "EvteTec-LogWriter");
                // A daemon thread does not keep the JVM alive at exit.
                t.setDaemon(true);
                t.start();
                // Published only after start succeeds, so a thread that failed to start is never
                // treated as the writer.
                writer = t;
                // A writer that died and is replaced must not add a second shutdown hook.
                if (!hookAdded) {
                    hookAdded = true;
                    // Best-effort: give the queue a moment to empty on a clean JVM exit. A
                    // crashing JVM kills us regardless; only recent lines can be lost then.
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> flush(2000L), "EvteTec-LogFlush"));
                }
                return true;
            } catch (Throwable e) {
                // Returning false makes info write lines directly instead of queueing them with no
                // thread to drain them.
                return false;
            }
        }
    }

    private static void run()
    {
        // Tick idle work ~once a second even under sustained writing, and whenever the
        // queue poll times out with nothing to write.
        long lastIdle = System.nanoTime();
        while (true) {
            String line;
            try {
                line = queue.poll(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the writer; the next info or addIdleTask starts a new one.
                return;
            }
            if (line != null) {
                deliver(line);
                written.incrementAndGet();
            }
            long now = System.nanoTime();
            // A timed-out poll returns null, so idle work runs at the latest every 500 ms when
            // quiet and every second when busy.
            if (line == null || now - lastIdle >= 1_000_000_000L) {
                lastIdle = now;
                idle();
            }
        }
    }

    private static void idle()
    {
        // droppedReported is read and written only on the writer thread, so it needs no
        // synchronisation.
        long d = dropped.get();
        if (d > droppedReported) {
            // Only drops since the last report are named: 120 dropped in all and 100 reported
            // before gives "20 lines were dropped (120 in all)".
            deliver("[Structure OMG logs] the diagnostic line queue was full: "
                    + (d - droppedReported) + " lines were dropped (" + d + " in all)");
            droppedReported = d;
        }
        for (Runnable r : IDLE_TASKS) {
            // One failing idle task must not stop the rest or the writer.
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
