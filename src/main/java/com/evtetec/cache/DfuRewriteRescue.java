package com.evtetec.cache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases DataFixerUpper rewrite requests that nobody is computing any more.
 *
 * <p>{@code Type.PENDING_REWRITE_CACHE} maps every key being rewritten to the
 * future of the thread doing the job. If that thread ends without finishing
 * (DFU 10.0.21 has no try/finally in {@code rewrite}), the future is never
 * completed and every thread asking for the same key waits for ever.</p>
 *
 * <p>A future is only released when it was still pending on two separate looks
 * and no thread is inside {@code Type.rewrite} without being parked on a future,
 * checked twice with a short pause in between. The released future completes
 * exceptionally and its entry is removed from the map.</p>
 */
public final class DfuRewriteRescue {

    private static final Logger LOG = LoggerFactory.getLogger("structure_omg_optimization");

    /**
     * Any value other than "false", in any letter case, leaves the rescue on, and so does an unset
     * property.
     */
    private static final boolean ENABLED = !"false"
            .equalsIgnoreCase(System.getProperty("structure_omg_optimization.dfu_rewrite_rescue"));

    private static final String TYPE_CLASS = "com.mojang.datafixers.types.Type";
    private static final String CF_UTIL = "com.ishland.c2me.base.common.util.CFUtil";

    private final Map<Object, Object> pending;
    /**
     * Identity sets: a future counts as the same request only if it is the same instance, so a key
     * that is requested again under a new future starts its count anew.
     */
    private Set<CompletableFuture<?>> previous = Collections.newSetFromMap(new IdentityHashMap<>());
    private int releasedTotal;

    public DfuRewriteRescue() {
        this.pending = locate();
    }

    public boolean available() {
        return pending != null;
    }

    public int releasedTotal() {
        return releasedTotal;
    }

    /**
     * One look at the map. Returns the number of requests it releases, usually
     * zero. It never throws: any failure is logged and ignored.
     */
    public int tick() {
        if (pending == null) return 0;
        try {
            return look();
        } catch (Throwable t) {
            LOG.warn("[Structure OMG DFU rescue] look failed ({}), ignored", t.toString());
            return 0;
        }
    }

    /**
     * A future becomes a suspect only if it was also pending on the previous look, so the first
     * look after construction never releases anything.
     */
    private int look() {
        List<Map.Entry<Object, CompletableFuture<?>>> incomplete = new ArrayList<>();
        Set<CompletableFuture<?>> nowSet = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<Object, Object> e : pending.entrySet()) {
            // Values that are not CompletableFutures, and futures already done, are ignored.
            if (e.getValue() instanceof CompletableFuture<?> f && !f.isDone()) {
                incomplete.add(Map.entry(e.getKey(), f));
                nowSet.add(f);
            }
        }
        List<Map.Entry<Object, CompletableFuture<?>>> suspects = new ArrayList<>();
        for (Map.Entry<Object, CompletableFuture<?>> e : incomplete) {
            if (previous.contains(e.getValue())) suspects.add(e);
        }
        // Replaced before any early return, so a look that releases nothing still records what it
        // saw for the next comparison.
        previous = nowSet;
        if (suspects.isEmpty()) return 0;

        // Someone is still computing inside a rewrite: nothing is abandoned yet.
        if (computingThreads() > 0) return 0;

        // Look again after a short pause, in case a thread was only between two waits.
        try {
            Thread.sleep(150);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and releases nothing; the suspects come back on the next
            // look if they are still pending.
            Thread.currentThread().interrupt();
            return 0;
        }
        if (computingThreads() > 0) return 0;

        int released = 0;
        for (Map.Entry<Object, CompletableFuture<?>> e : suspects) {
            CompletableFuture<?> f = e.getValue();
            // Returns false when the owner finished in the meantime; such a future is not counted,
            // but its entry is still removed.
            if (f.completeExceptionally(new IllegalStateException("DataFixerUpper rewrite abandoned: the thread that was computing it ended without finishing (DFU 10.0.21 Type.rewrite has no try/finally); released by Structure OMG"))) {
                released++;
            }
            // Two-argument remove: a newer future already stored under the same key stays in
            // place.
            pending.remove(e.getKey(), f);
        }
        if (released > 0) {
            releasedTotal += released;
            LOG.warn("[Structure OMG DFU rescue] released {} DataFixer rewrite request(s) whose owner thread had ended with an error: without this, every thread asking for the same key waits for ever. The template that threw is reported as a failed bake and stays on the on-the-fly path.", released);
        }
        return released;
    }

    /**
     * How many threads have {@code Type.rewrite} on their stack right now and
     * are not parked waiting on a future.
     */
    static int computingThreads() {
        int n = 0;
        // Every live thread is sampled, so the cost grows with the thread count, and this runs
        // twice for each look that has suspects.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] st = e.getValue();
            if (insideRewrite(st) && !parkedOnFuture(st)) n++;
        }
        return n;
    }

    private static boolean insideRewrite(StackTraceElement[] st) {
        for (StackTraceElement f : st) {
            if (TYPE_CLASS.equals(f.getClassName()) && "rewrite".equals(f.getMethodName())) return true;
        }
        return false;
    }

    /**
     * True when one of the top twelve frames is a wait on a future: CFUtil.join
     * or a CompletableFuture join/get.
     */
    private static boolean parkedOnFuture(StackTraceElement[] st) {
        // A thread whose wait is deeper than twelve frames counts as computing, which can only
        // delay a release.
        int limit = Math.min(st.length, 12);
        for (int i = 0; i < limit; i++) {
            String cls = st[i].getClassName();
            String m = st[i].getMethodName();
            if (CF_UTIL.equals(cls) && "join".equals(m)) return true;
            if (cls.startsWith("java.util.concurrent.CompletableFuture")
                    && (m.equals("join") || m.equals("get") || m.equals("waitingGet")
                    || m.equals("timedGet") || m.equals("block"))) return true;
        }
        return false;
    }

    /** The pending map, or null if the rescue is disabled or this DFU does not have the field. */
    private static Map<Object, Object> locate() {
        if (!ENABLED) return null;
        try {
            // Any lookup or access failure, including a refused setAccessible, turns the rescue
            // off instead of failing construction.
            Class<?> type = Class.forName(TYPE_CLASS);
            Field field = type.getDeclaredField("PENDING_REWRITE_CACHE");
            field.setAccessible(true);
            Object map = field.get(null);
            if (map instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked") Map<Object, Object> pm = (Map<Object, Object>) m;
                return pm;
            }
            LOG.info("[Structure OMG DFU rescue] Type.PENDING_REWRITE_CACHE is not a Map in this DataFixerUpper: rescue off");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.info("[Structure OMG DFU rescue] this DataFixerUpper has no Type.PENDING_REWRITE_CACHE ({}): rescue off", e.toString());
        }
        return null;
    }
}
