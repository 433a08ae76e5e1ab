package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.function.IntSupplier;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

/**
 * Skips the block entity tickers of chunks that do not tick.
 *
 * <p>Next to a level's ticker list (the master) the engine keeps an array
 * {@code active} of the tickers that would tick, in master order, together
 * with their master indices. Tickers whose chunk {@code ticksAt} rejects are
 * left out; sleeping tickers, unclassifiable classes and tickers without a
 * position always stay in.
 *
 * <p>{@code active} is rebuilt on the first call, when the epoch changes,
 * every {@link #SWEEP_CALLS} calls, when the master shrank or its first or
 * last entry changed, and when a sentinel finds a skipped chunk ticking.
 * Tickers appended to the master are classified on their own. Sentinels test
 * the chunk keys of skipped tickers; after {@link #SENTINEL_HITS_TO_STOP}
 * hits, or after three errors while closing a tick, the engine turns itself
 * off for the dimension. Until the chunk-tracker hook has run at least once
 * the engine stays out entirely.
 *
 * <p>The returned iterator supports {@code remove()}; removals are applied to
 * the master at the end of the iteration. If the epoch changes during the
 * iteration, it continues over the master directly from after the last
 * handed-out ticker.
 */
public final class DormantTickers {

    /** Full rebuild every this many calls. */
    public static final int SWEEP_CALLS = 20;
    /** Sentinel checks per call (cursor through the dormant keys). */
    private static final int SENTINELS_PER_CALL = 64;
    /** At most this many dormant chunk keys are remembered. */
    private static final int SENTINEL_CAP = 8192;
    /** Sentinel hits after which the engine switches itself off. */
    private static final int SENTINEL_HITS_TO_STOP = 3;

    /** Ticker classes known from vanilla and Lithium. */
    private static final ClassValue<Boolean> VANILLA_TICKER = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            String n = c.getName();
            return n.equals("net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
                || n.equals("net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper")
                || n.equals("net.caffeinemc.mods.lithium.common.block.entity.SleepUntilTimeBlockEntityTickInvoker");
        }
    };

    /** The vanilla wrapper class the engine unwraps to reach the real ticker. */
    private static final ClassValue<Boolean> IS_WRAPPER = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            return c.getName().equals("net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper");
        }
    };

    /** Sleeping ticker classes (vanilla's or Lithium's); these always stay active. */
    private static final ClassValue<Boolean> IS_SLEEPING_CLASS = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            String n = c.getName();
            return n.contains("SleepingBlockEntity")
                || n.equals("net.caffeinemc.mods.lithium.common.block.entity.SleepUntilTimeBlockEntityTickInvoker");
        }
    };

    /** Reads RebindableTickingBlockEntityWrapper.ticker; null if the field could not be reached. */
    private static final MethodHandle WRAPPER_TICKER_GETTER;
    static {
        MethodHandle getter = null;
        try {
            Class<?> wrapperCls = Class.forName("net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper");
            Field f = wrapperCls.getDeclaredField("ticker");
            f.setAccessible(true);
            MethodHandle raw = MethodHandles.lookup().unreflectGetter(f);
            // The getter is adapted to (TickingBlockEntity)TickingBlockEntity so invokeExact can
            // be called with the interface-typed argument and cast.
            getter = raw.asType(MethodType.methodType(TickingBlockEntity.class, TickingBlockEntity.class));
        } catch (Throwable ignored) {
            // Field not reachable: unwrap() returns tickers unchanged.
        }
        WRAPPER_TICKER_GETTER = getter;
    }

    /**
     * Resolves a wrapper to the real ticker beneath it, or returns
     * {@code t} unchanged if it is not a wrapper/can't be resolved. Follows
     * nested wrappers.
     */
    public static TickingBlockEntity unwrap(TickingBlockEntity t) {
        // With no getter, as when the field could not be reached, wrappers are returned as they
        // are.
        if (t == null || WRAPPER_TICKER_GETTER == null) return t;
        if (!IS_WRAPPER.get(t.getClass())) return t;
        try {
            TickingBlockEntity inner = (TickingBlockEntity) WRAPPER_TICKER_GETTER.invokeExact(t);
            // Nested wrappers are followed recursively. The inner != t check keeps a wrapper that
            // points at itself from recursing forever.
            if (inner != null && inner != t && IS_WRAPPER.get(inner.getClass())) return unwrap(inner);
            return inner != null ? inner : t;
        } catch (Throwable ignored) {
            // Fall back to a non-exact invocation.
            try {
                // The fallback is a non-exact invoke. It does not recurse into nested wrappers.
                TickingBlockEntity viaInvoke = (TickingBlockEntity) WRAPPER_TICKER_GETTER.invoke(t);
                return viaInvoke != null ? viaInvoke : t;
            } catch (Throwable ignoredAgain) {
                return t;
            }
        }
    }

    /** Whether the ticker, or the ticker beneath its wrapper, is a sleeping one. */
    public static boolean isSleeping(TickingBlockEntity t) {
        if (t == null) return false;
        if (IS_SLEEPING_CLASS.get(t.getClass())) return true;
        if (IS_WRAPPER.get(t.getClass())) {
            TickingBlockEntity inner = unwrap(t);
            return inner != null && inner != t && IS_SLEEPING_CLASS.get(inner.getClass());
        }
        return false;
    }

    /** The ticker's position, or that of the ticker beneath its wrapper if it has none. */
    public static BlockPos getEffectivePos(TickingBlockEntity t) {
        if (t == null) return null;
        BlockPos p = t.getPos();
        if (p != null) return p;
        if (IS_WRAPPER.get(t.getClass())) {
            TickingBlockEntity inner = unwrap(t);
            if (inner != null && inner != t) return inner.getPos();
        }
        return null;
    }

    /** Exact class match against the known vanilla and Lithium ticker classes. */
    public static boolean isVanillaTicker(Class<?> c) {
        return VANILLA_TICKER.get(c).booleanValue();
    }

    private final LongPredicate ticksAt;
    private final IntSupplier epochNow;
    private final Predicate<Class<?>> classifiable;
    private final String name;

    private TickingBlockEntity[] active = new TickingBlockEntity[256];
    private int[] idx = new int[256]; // Master-index of every active ticker, sorted ascending
    private int activeN;

    // What the current build was made for; a change triggers a rebuild.
    private boolean built;
    private int builtEpoch;
    private int masterSize;
    private TickingBlockEntity masterFirst;
    private TickingBlockEntity masterLast;

    private long calls;
    private int hookWait; // Calls made before the tracker hook ran (-> info at 6000)
    private int closeErrors;
    private long lastFull;

    /** Chunk keys of skipped tickers, checked in turn by the sentinel. */
    private long[] dormantKeys = new long[256];
    private int dormantKeyN;
    private int sentinelCursor;
    private int sentinelHits;
    private boolean dead;

    public DormantTickers(LongPredicate ticksAt, IntSupplier epochNow, Predicate<Class<?>> classifiable, String name) {
        this.ticksAt = ticksAt;
        this.epochNow = epochNow;
        this.classifiable = classifiable;
        this.name = name;
    }

    /** Drops the active array; the next call rebuilds it. */
    public void invalidate() {
        // The sentinel cursor and hit count are kept. The cursor is reset by the next rebuild.
        built = false;
        Arrays.fill(active, null);
        activeN = 0;
        dormantKeyN = 0;
        masterFirst = null;
        masterLast = null;
        masterSize = 0;
    }

    public boolean isDead() {
        return dead;
    }

    public int activeCount() {
        return activeN;
    }

    /**
     * Returns an iterator over the tickers to tick this call, or null when
     * the vanilla loop should be used (engine dead, master not random
     * access, chunk-tracker hook not run yet, or a failed rebuild).
     */
    public Iterator<TickingBlockEntity> begin(List<TickingBlockEntity> master, boolean verify) {
        // Index-based get and set on the master is needed, which RandomAccess promises to be
        // cheap.
        if (dead || !(master instanceof RandomAccess)) return null;
        // Until the tracker hook has run, the chunk state behind ticksAt is not maintained, so
        // skipping would be guesswork.
        if (OmgOpt.DORMANT_TRACKER_CALLS.get() == 0L) {
            // The message is logged once, exactly at the 6000th waiting call. It is not logged
            // again after that.
            if (++hookWait == 6000) EvteTecOptimization.LOGGER.info(
                "[Structure OMG] dormant tickers ({}): the chunk-tracker hook has not run in {} ticks (nobody online, or the mixin did not apply); the vanilla loop is used until it does",
                name, hookWait);
            return null;
        }

        // Decide whether the active array must be rebuilt.
        int epoch = epochNow.getAsInt();
        calls++;
        OmgOpt.DORMANT_CALLS.incrementAndGet();
        int size = master.size();

        String why = null;
        if (!built) why = "first";
        else if (epoch != builtEpoch) why = "epoch";
        else if (calls - lastFull >= SWEEP_CALLS) why = "sweep";
        else if (size < masterSize) why = "shrunk";
        else if (masterSize > 0 && (master.get(0) != masterFirst || master.get(masterSize - 1) != masterLast)) why = "changed";
        else if (sentinelHit()) why = "sentinel";

        // sentinelHit() can switch the engine off while the rebuild reason is being decided, so
        // the engine is checked again here.
        if (dead) return null;
        if (why != null) {
            if (!rebuild(master, epoch)) return null;
            if (why.equals("epoch")) OmgOpt.DORMANT_EPOCH_REBUILDS.incrementAndGet();
            else if (why.equals("sweep") || why.equals("first")) OmgOpt.DORMANT_SWEEPS.incrementAndGet();
            else OmgOpt.DORMANT_OTHER_REBUILDS.incrementAndGet();
        } else if (size > masterSize) {
            // Classifying the new tail costs O(new tickers) instead of the O(size) of a full
            // rebuild.
            appendTail(master, masterSize, size);
        }
        if (verify) verify(master);

        OmgOpt.DORMANT_ACTIVE.addAndGet(activeN);
        OmgOpt.DORMANT_TOTAL.addAndGet(master.size());
        return new Iter(master, epoch);
    }

    private void ensure(int n) {
        if (active.length < n) {
            // Capacity grows by at least half of the current length. Both arrays grow together so
            // the active and idx slots stay paired.
            int cap = Math.max(n, active.length + (active.length >> 1));
            active = Arrays.copyOf(active, cap);
            idx = Arrays.copyOf(idx, cap);
        }
    }

    private void addDormantKey(long k) {
        // Keys beyond the cap are not remembered, so a skipped chunk past the first 8192 is caught
        // only by the periodic sweep.
        if (dormantKeyN < SENTINEL_CAP) {
            // The key array starts at 256 and doubles, so it reaches 8192 after 5 doublings.
            if (dormantKeyN == dormantKeys.length) dormantKeys = Arrays.copyOf(dormantKeys, dormantKeys.length * 2);
            dormantKeys[dormantKeyN++] = k;
        }
    }

    /**
     * Whether the ticker belongs in the active array: sleeping, unclassifiable
     * and position-less tickers always do, others if their chunk ticks. The
     * chunk key of a skipped ticker goes to the sentinel keys.
     */
    private boolean looksAtIt(TickingBlockEntity t) {
        if (isSleeping(t)) return true;
        if (!classifiable.test(t.getClass())) return true;
        BlockPos p = getEffectivePos(t);
        if (p == null) return true;
        long k = net.minecraft.world.level.ChunkPos.pack(p);
        if (ticksAt.test(k)) return true;
        addDormantKey(k);
        return false;
    }

    private boolean rebuild(List<TickingBlockEntity> master, int epoch) {
        int n = master.size();
        ensure(n);
        int oldActive = activeN;

        activeN = 0;
        dormantKeyN = 0;
        sentinelCursor = 0;
        int removed = 0;

        // Neighbouring tickers often share a chunk: reuse the last answer.
        long lastKey = 0;
        boolean lastAct = true;
        boolean haveLast = false;
        for (int i = 0; i < n; i++) {
            TickingBlockEntity t = master.get(i);
            if (t.isRemoved()) {
                removed++;
                continue;
            }
            boolean act = true;
            if (isSleeping(t)) {
                act = true;
            } else if (!classifiable.test(t.getClass())) {
                act = true;
            } else {
                BlockPos p = getEffectivePos(t);
                if (p == null) {
                    act = true;
                } else {
                    long k = net.minecraft.world.level.ChunkPos.pack(p);
                    // Consecutive tickers in the same chunk reuse the previous answer. The key is
                    // added to the sentinel keys only when a chunk is first found non-ticking, so
                    // a run of same-chunk tickers adds it once.
                    if (haveLast && k == lastKey) act = lastAct;
                    else {
                        act = ticksAt.test(k);
                        lastKey = k;
                        lastAct = act;
                        haveLast = true;
                        if (!act) addDormantKey(k);
                    }
                }
            }
            if (act) {
                active[activeN] = t;
                // The stored index is the position the ticker will have once removeIf drops the
                // removed entries. Example: with two removed entries before master index 7, the
                // ticker lands at 5.
                idx[activeN] = i - removed; // index after the removed tickers are dropped below
                activeN++;
            }
        }
        // Stale references past the new count are cleared so removed tickers are not kept
        // reachable.
        if (oldActive > activeN) java.util.Arrays.fill(active, activeN, oldActive, null);

        if (removed > 0) {
            master.removeIf(TickingBlockEntity::isRemoved);
            // If removeIf drops a different count than was tallied, every stored index is off. The
            // engine gives up for this call rather than hand out a misaligned array.
            if (master.size() != n - removed) {
                // removeIf dropped a different number of entries than counted: the indices are wrong.
                EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG] dormant tickers ({}): the ticker list changed during a rebuild ({} -> {}, expected {}); using the vanilla loop this tick",
                    name, n, master.size(), n - removed);
                OmgOpt.DORMANT_ERRORS.incrementAndGet();
                invalidate();
                return false;
            }
        }

        built = true;
        builtEpoch = epoch;
        lastFull = calls;
        noteMaster(master);
        OmgOpt.DORMANT_REBUILDS.incrementAndGet();
        return true;
    }

    private void appendTail(List<TickingBlockEntity> master, int from, int to) {
        ensure(activeN + (to - from));
        for (int i = from; i < to; i++) {
            TickingBlockEntity t = master.get(i);
            if (t.isRemoved()) continue;
            if (looksAtIt(t)) {
                active[activeN] = t;
                idx[activeN] = i;
                activeN++;
            }
        }
        noteMaster(master);
        OmgOpt.DORMANT_APPENDED.addAndGet(to - from);
    }

    private void noteMaster(List<TickingBlockEntity> master) {
        int size = master.size();
        masterSize = size;
        masterFirst = size > 0 ? master.get(0) : null;
        masterLast = size > 0 ? master.get(size - 1) : null;
    }

    /**
     * Checks a batch of skipped chunk keys; true if one of them now ticks.
     * After {@link #SENTINEL_HITS_TO_STOP} hits another mod is assumed to
     * decide ticking and the engine switches itself off.
     */
    private boolean sentinelHit() {
        int n = dormantKeyN;
        if (n == 0) return false;
        int checks = Math.min(SENTINELS_PER_CALL, n);
        for (int c = 0; c < checks; c++) {
            if (sentinelCursor >= n) sentinelCursor = 0;
            // The cursor wraps and persists across calls, so every remembered key is checked
            // within about ceil(n/64) calls. Example: 200 keys are covered in 4 calls.
            if (ticksAt.test(dormantKeys[sentinelCursor++])) {
                OmgOpt.DORMANT_SENTINEL.incrementAndGet();
                // The hit counter is never reset, so three hits over the dimension's lifetime turn
                // the engine off for good.
                if (++sentinelHits >= SENTINEL_HITS_TO_STOP) {
                    dead = true;
                    invalidate();
                    EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG] dormant tickers ({}): shouldTickBlocksAt became true for a far chunk {} times without any chunk changing its ticking state (another mod decides which block entities tick). The optimization is OFF for this dimension; the vanilla loop is used.",
                        name, sentinelHits);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /** Checks the active array's order and indices, and that no skipped ticker would tick in vanilla. */
    private void verify(List<TickingBlockEntity> master) {
        java.util.IdentityHashMap<TickingBlockEntity, Boolean> set = new java.util.IdentityHashMap<>(activeN * 2 + 1);
        int prev = -1;
        for (int a = 0; a < activeN; a++) {
            set.put(active[a], Boolean.TRUE);
            if (idx[a] <= prev || idx[a] >= master.size() || master.get(idx[a]) != active[a])
                mismatch("order/index of active ticker " + a);
            prev = idx[a];
        }
        int n = master.size();
        for (int i = 0; i < n; i++) {
            TickingBlockEntity t = master.get(i);
            // Sleeping tickers are exempt because they are always kept when classified. A removed
            // ticker left out is expected.
            if (!t.isRemoved() && !set.containsKey(t) && !isSleeping(t)) {
                // A ticker left out would have ticked in vanilla this call.
                BlockPos p = getEffectivePos(t);
                boolean would = p == null || !classifiable.test(t.getClass())
                    || ticksAt.test(net.minecraft.world.level.ChunkPos.pack(p));
                if (would) mismatch("skipped ticker at " + p + " would tick in vanilla");
            }
        }
        OmgOpt.DORMANT_VERIFIED.incrementAndGet();
    }

    private void mismatch(String what) {
        // The counter still counts every mismatch, but only the first five are logged.
        if (OmgOpt.DORMANT_MISMATCH.incrementAndGet() <= 5) EvteTecOptimization.LOGGER.error(
            "[Structure OMG] dormant tickers ({}) MISMATCH: {}", name, what);
    }

    /**
     * Hands out the active tickers in master order and records remove()
     * calls; the removals are applied to the master in {@link #finish}.
     */
    private final class Iter implements Iterator<TickingBlockEntity> {
        private final List<TickingBlockEntity> master;
        private final int startEpoch;
        private int pos; // next active slot
        private int[] removedAt; // active slots removed via remove()
        private int removedN;
        private boolean live; // walking the master directly
        private int cursor; // next master index in live mode
        private int[] liveRemoved; // master indices removed in live mode
        private int liveRemovedN;
        private boolean done;

        Iter(List<TickingBlockEntity> master, int startEpoch) {
            this.master = master;
            this.startEpoch = startEpoch;
        }

        /**
         * When the epoch changes during the iteration, switches to live mode:
         * the rest of the master is walked directly, starting after the last
         * handed-out ticker.
         */
        @Override
        public boolean hasNext() {
            if (!live) {
                if (epochNow.getAsInt() != startEpoch) live = true;
                else if (pos < activeN) return true;
                else { finish(); return false; }
                // Live mode resumes right after the master index of the last handed-out ticker, so
                // no ticker is handed out twice. Dormant tickers between earlier active ones are
                // not revisited this call.
                cursor = pos == 0 ? 0 : idx[pos - 1] + 1;
                OmgOpt.DORMANT_LIVE_SWITCHES.incrementAndGet();
            }
            if (cursor < master.size()) return true;
            finish();
            return false;
        }

        @Override
        public TickingBlockEntity next() {
            if (live) {
                if (cursor >= master.size()) throw new NoSuchElementException();
                return master.get(cursor++);
            }
            if (pos >= activeN) throw new NoSuchElementException();
            return active[pos++];
        }

        @Override
        public void remove() {
            if (live) {
                if (liveRemoved == null) liveRemoved = new int[8];
                else if (liveRemovedN == liveRemoved.length) liveRemoved = Arrays.copyOf(liveRemoved, liveRemovedN * 2);
                // In live mode the removal targets the master entry last returned by next().
                liveRemoved[liveRemovedN++] = cursor - 1;
                return;
            }
            // A removal is valid only after next() has handed out a ticker. Repeated remove()
            // calls for the same slot are not guarded against.
            if (pos == 0) throw new IllegalStateException();
            if (removedAt == null) removedAt = new int[8];
            else if (removedN == removedAt.length) removedAt = Arrays.copyOf(removedAt, removedN * 2);
            removedAt[removedN++] = pos - 1;
        }

        private void finish() {
            if (done) return;
            done = true;
            try {
                finishLoop();
            } catch (Throwable t) {
                OmgOpt.DORMANT_ERRORS.incrementAndGet();
                invalidate();
                // Three closing errors over the lifetime switch the engine off. Errors before that
                // only force a rebuild on the next call.
                if (++closeErrors >= 3) {
                    dead = true;
                    EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG] dormant tickers ({}): error while closing the tick, the third one; the optimization is OFF for this dimension",
                        name, t);
                } else {
                    EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG] dormant tickers ({}): error while closing the tick; rebuilding next tick",
                        name, t);
                }
            }
        }

        /** Applies the recorded removals to the master and compacts the active array to match. */
        private void finishLoop() {
            // If invalidate() ran during the tick, for example from a sentinel stop or a failed
            // rebuild, the active array is empty. Nothing here may be used to reconcile the
            // recorded removals.
            if (!built) return; // invalidated during the tick: nothing to reconcile

            int rn = removedN + liveRemovedN;
            if (rn == 0) {
                // With no removals the master may still have grown during the tick. Recording its
                // shape now keeps the next call from taking appended tickers as a change, since
                // they are picked up by appendTail. After live mode the active array no longer
                // matches, so it is dropped.
                if (!live) noteMaster(master);
                else invalidate();
                return;
            }

            // Map removed active slots to master indices, checking they still match.
            int[] rm = new int[rn];
            int size = master.size();
            for (int k = 0; k < removedN; k++) {
                int m = idx[removedAt[k]];
                // An active slot's stored index must still point at the same object. If the master
                // was changed behind the engine, removals by index would delete the wrong entries,
                // so the engine drops the build instead.
                if (m >= size || master.get(m) != active[removedAt[k]]) {
                    invalidate();
                    OmgOpt.DORMANT_ERRORS.incrementAndGet();
                    return;
                }
                rm[k] = m;
            }
            for (int k = 0; k < liveRemovedN; k++) rm[removedN + k] = liveRemoved[k];

            // Compact the master in place, skipping the removed indices (ascending), then cut the tail.
            int first = rm[0];
            int w = first;
            int k = 0;
            int nextRemoved = first;
            for (int j = first; j < size; j++) {
                if (j == nextRemoved) {
                    nextRemoved = ++k < rn ? rm[k] : -1;
                } else {
                    // Removed indices are ascending: active-slot removals come first in master
                    // order, live-mode removals follow at higher indices. A removal mixing back
                    // into an earlier index would leave it in the list. Example: size 6, rm = {1,
                    // 4} copies 2→1, 3→2, 5→3, and indices 4 and 5 are then cut.
                    if (w != j) master.set(w, master.get(j));
                    w++;
                }
            }
            // Removing the tail in one range call avoids shifting the remaining elements for each
            // removal.
            master.subList(w, size).clear();
            OmgOpt.DORMANT_REMOVED.addAndGet(rn);

            // In live mode the active slots after the switch were never walked. Rather than patch
            // them, the build is dropped and rebuilt.
            if (live) {
                // The active array no longer matches the master after live mode; rebuild next call.
                invalidate();
                return;
            }

            // Drop the removed slots from active and shift the master indices behind them.
            int wa = 0;
            int shift = 0;
            int k2 = 0;
            int oldActive = activeN;
            for (int a = 0; a < oldActive; a++) {
                if (k2 < removedN && a == removedAt[k2]) {
                    k2++;
                    shift++;
                } else {
                    active[wa] = active[a];
                    // Each kept slot moves down by the number of removed slots before it. This
                    // matches the master compaction, since the removed master indices are exactly
                    // those slots' indices.
                    idx[wa] = idx[a] - shift;
                    wa++;
                }
            }
            java.util.Arrays.fill(active, wa, oldActive, null);
            activeN = wa;
            noteMaster(master);
        }
    }

}
