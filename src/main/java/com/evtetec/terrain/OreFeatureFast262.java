package com.evtetec.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockStateMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest;

/**
 * Fast path for {@code OreFeature.doPlace}'s target-list iterator on 26.2. Default OFF; replaces
 * nothing unless enabled.
 *
 * <p>When every target's rule test is one of the four state-only vanilla tests (tag/block/blockstate
 * match, always true), which targets match depends only on the block state. The answer is computed
 * once per state and cached per target list: no match yields an empty iterator, a single match a
 * reused one-element iterator, and several matches or any other test go to the original iterator.
 *
 * <p>A sample of calls is re-evaluated against the target list; a single mismatch switches the
 * whole path off for the run.
 */
public final class OreFeatureFast262 {
    /**
     * The switch is read from this system property once, when the class loads.
     */
    private static final String P = "structure_omg_optimization.terrain.ore_target_compile";
    public static final boolean ENABLED = Boolean.getBoolean(P);
    /** Shadow-check everything / plant an error (referee modes). */
    public static final boolean VERIFY = Boolean.getBoolean(P + ".verify");
    public static final boolean PLANT = Boolean.getBoolean(P + ".plant");
    // Sampling mask for the shadow check; the period comes from RefereeDiet.
    private static final int CHECK_MASK = (int) (RefereeDiet.every(1L << 10, 1L << 13) - 1);
    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder SKIPPED_EMPTY = new LongAdder();
    public static final LongAdder SINGLE_HIT = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /**
     * Volatile so a switch-off made by one thread reaches every other thread; nothing sets it
     * back, so it stays off for the rest of the run.
     */
    private static volatile boolean off;
    // Memo value contract: a resolved TargetBlockState | NO_MATCH | MULTI.
    private static final Object NO_MATCH = new Object();
    private static final Object MULTI = new Object();

    private static final class Compiled {
        final OreConfiguration.TargetBlockState[] targets; // null => not pure, always delegate
        final ConcurrentHashMap<BlockState, Object> answers;

        Compiled(OreConfiguration.TargetBlockState[] targets) {
            this.targets = targets;
            this.answers = targets != null ? new ConcurrentHashMap<>(16) : null;
        }
    }

    /**
     * One shared instance marks a list with a test outside the four accepted ones; it is
     * recognised by identity.
     */
    private static final Compiled UNSAFE = new Compiled(null);
    // Cache bound: the shared cache is cleared once it reaches this many lists.
    private static final int MAX_CACHE_ENTRIES = 4096;
    // Bumped by clearCache so every thread drops its local cache on its next call.
    private static final java.util.concurrent.atomic.AtomicInteger EPOCH
            = new java.util.concurrent.atomic.AtomicInteger();
    private static final ConcurrentHashMap<List<OreConfiguration.TargetBlockState>, Compiled> CACHE
            = new ConcurrentHashMap<>();

    /**
     * One-element iterator handed out on a hit, reused via a per-thread instance (doPlace consumes one
     * iterator at a time). Not safe to reuse across overlapping iteration.
     */
    private static final class SingleIter implements Iterator<OreConfiguration.TargetBlockState> {
        private OreConfiguration.TargetBlockState item;

        SingleIter reset(OreConfiguration.TargetBlockState t) {
            this.item = t;
            return this;
        }

        @Override
        public boolean hasNext() {
            return item != null;
        }

        @Override
        public OreConfiguration.TargetBlockState next() {
            OreConfiguration.TargetBlockState r = item;
            if (r == null) throw new NoSuchElementException();
            item = null;
            return r;
        }
    }

    /**
     * Per-thread cache: {@code (config list, its compile)} slots indexed by the list's identity hash,
     * and a tiny "last two (state → answer)" memo for the last compile, so the steady state needs no
     * shared map.
     */
    private static final class Local {
        /**
         * A slot is picked by the identity hash & 63, so two lists with the same slot evict each
         * other. An eviction only costs a lookup in the shared CACHE.
         */
        final Object[] lists = new Object[64]; // identity slot → List<TargetBlockState> | null
        final Compiled[] comps = new Compiled[64]; // parallel
        Compiled lastComp;
        BlockState lastState0, lastState1;
        Object lastAns0, lastAns1;
        final SingleIter single = new SingleIter();
        /**
         * -1 never equals an epoch the counter has reached yet, so a thread's first call resets
         * its empty cache.
         */
        int epoch = -1; // EPOCH value this thread's cache was filled under
        int cnt;
    }

    private static final ThreadLocal<Local> LOCAL = ThreadLocal.withInitial(Local::new);

    private OreFeatureFast262() {
    }

    /**
     * Drops the shared compile cache and bumps the epoch, so every thread drops its local cache too.
     */
    public static void clearCache() {
        CACHE.clear();
        EPOCH.incrementAndGet();
    }

    /** The current cache epoch. */
    public static int currentEpoch() {
        return EPOCH.get();
    }

    private static boolean isPure(RuleTest rt) {
        if (rt == null) return false;
        // The class must match exactly, not by instanceof, so subclasses of these tests are
        // treated as not pure.
        Class<?> c = rt.getClass();
        return c == TagMatchTest.class || c == BlockMatchTest.class
                || c == BlockStateMatchTest.class || c == AlwaysTrueTest.class;
    }

    private static Compiled compile(List<OreConfiguration.TargetBlockState> list) {
        final int sz = list.size();
        OreConfiguration.TargetBlockState[] arr = new OreConfiguration.TargetBlockState[sz];
        for (int i = 0; i < sz; i++) {
            OreConfiguration.TargetBlockState t = list.get(i);
            // A single null entry or non-pure test sends the whole list to the original iterator.
            if (t == null || !isPure(t.target)) return UNSAFE;
            arr[i] = t;
        }
        return new Compiled(arr);
    }

    private static Object evaluate(OreConfiguration.TargetBlockState[] arr, BlockState state) {
        OreConfiguration.TargetBlockState match = null;
        for (int i = 0, n = arr.length; i < n; i++) {
            // The random argument is null; the four accepted tests decide from the block state
            // alone.
            if (arr[i].target.test(state, null)) {
                if (match != null) return MULTI; // two targets match → can't short-circuit to "just it"
                match = arr[i];
            }
        }
        return match != null ? match : NO_MATCH;
    }

    /**
     * Drop-in for {@code targets.iterator()} inside {@code OreFeature.doPlace}. {@code list} is the
     * config's target list, {@code state} the block at the position.
     */
    public static Iterator<OreConfiguration.TargetBlockState> fastIterator(
            List<OreConfiguration.TargetBlockState> list,
            BlockState state,
            Operation<Iterator<OreConfiguration.TargetBlockState>> original) {
        // When disabled, off, or given null input, the original iterator is used unchanged.
        if (!ENABLED || off || state == null || list == null) return original.call(list);
        Local loc = LOCAL.get();
        // A cleared shared cache invalidates this thread's slots and memo too.
        int curEpoch = EPOCH.get();
        if (loc.epoch != curEpoch) {
            java.util.Arrays.fill(loc.lists, null);
            java.util.Arrays.fill(loc.comps, null);
            loc.lastComp = null;
            loc.lastState0 = loc.lastState1 = null;
            loc.lastAns0 = loc.lastAns1 = null;
            loc.epoch = curEpoch;
        }

        // Keyed by identity here, while CACHE keys by List.equals, so equal lists with different
        // identities share one compile.
        final int slot = System.identityHashCode(list) & 63;
        Compiled comp;
        if (loc.lists[slot] == list) {
            comp = loc.comps[slot];
        } else {
            comp = CACHE.get(list);
            if (comp == null) {
                comp = compile(list);
                // Bounded: clear the shared cache instead of letting it grow.
                if (CACHE.size() >= MAX_CACHE_ENTRIES) CACHE.clear();
                // If another thread inserted first, its compile is kept so every thread uses the
                // same answers map.
                Compiled prev = CACHE.putIfAbsent(list, comp);
                if (prev != null) comp = prev;
            }
            loc.lists[slot] = list;
            loc.comps[slot] = comp;
        }

        // A pure but empty list can match nothing, so it yields an empty iterator.
        if (comp == UNSAFE || comp.targets.length == 0) {
            return comp == UNSAFE ? original.call(list) : Collections.emptyIterator();
        }

        // Memo the (state → answer) lookup for this compile; misses go to its per-config answer map.
        Object ans;
        // A two-entry memo for the most recent compile catches a position that alternates between
        // two states without touching the shared map.
        if (loc.lastComp == comp && loc.lastState0 == state) {
            ans = loc.lastAns0;
        } else if (loc.lastComp == comp && loc.lastState1 == state) {
            ans = loc.lastAns1;
        } else {
            ans = comp.answers.get(state);
            if (ans == null) {
                ans = evaluate(comp.targets, state);
                // Hard-bound the per-config cache: past 256 distinct states stop caching rather than grow.
                if (comp.answers.size() < 256) comp.answers.put(state, ans);
            }
            // The older memo entry is kept only when it belongs to the same compile. Otherwise it
            // would answer for the wrong list.
            if (loc.lastComp == comp) {
                loc.lastState1 = loc.lastState0;
                loc.lastAns1 = loc.lastAns0;
            } else {
                loc.lastState1 = null;
                loc.lastAns1 = null;
            }
            loc.lastState0 = state;
            loc.lastAns0 = ans;
            loc.lastComp = comp;
        }

        final int c = ++loc.cnt;
        // Counted in batches of 16384 per thread, so the remainder of each batch never shows up in
        // HITS.
        if ((c & 0x3FFF) == 0) HITS.add(1L << 14);

        if (VERIFY || PLANT || (c & CHECK_MASK) == 0) {
            CHECKS.increment();
            Object ref = evaluate(comp.targets, state);
            // A planted error flips the answer so the check must fail. targets[0] exists because
            // empty lists returned earlier.
            Object chk = PLANT ? (ans == NO_MATCH ? comp.targets[0] : NO_MATCH) : ans;
            if (chk != ref) {
                MISMATCHES.increment();
                if (!off) {
                    off = true;
                    EvteTecOptimization.LOGGER
                            .error("[Structure OMG ore_target_compile 26.2] DIFFERS from vanilla for state {}; switched OFF for this run", state);
                }
                // On a mismatch this call goes to the original iterator, and every later call does
                // too, through off.
                return original.call(list);
            }
            // In verify mode the checked answer is never acted on.
            if (VERIFY) return original.call(list);
        }

        if (ans == NO_MATCH) {
            if ((c & 0x3FF) == 0) SKIPPED_EMPTY.add(1L << 10);
            return Collections.emptyIterator();
        }
        // When several targets match, the original order and all the matches matter, so nothing is
        // short-circuited.
        if (ans == MULTI) return original.call(list); // overlapping targets — don't short-circuit
        if ((c & 0x3FF) == 0) SINGLE_HIT.add(1L << 10);
        // The iterator is reused per thread. A second fastIterator call on the same thread resets
        // the first one.
        return loc.single.reset((OreConfiguration.TargetBlockState) ans);
    }
}
