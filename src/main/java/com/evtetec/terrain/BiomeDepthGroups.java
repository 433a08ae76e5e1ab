/*
 * Answers climate biome lookups by copying the game's climate R-tree into flat arrays through
 * reflection, then caching a column per thread for each combination of the five depth-free climate
 * axes. A column holds the best depth-free distance and leaf of every depth group. A lookup adds
 * each group's depth term to its cached distance and takes the smallest, instead of descending the
 * tree. A column is built on the second question with the same axes, or on the first during a bulk
 * chunk fill; other questions use a direct search seeded by the previous answer. Until CHECK_FIRST
 * answers have been compared, each result is checked against the game's search, and any difference
 * or exception sets a flag shared by all threads that falls back for good.
 */
package com.evtetec.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.biome.Climate;

public final class BiomeDepthGroups {
    private BiomeDepthGroups() {}

    /**
     * Number of answers compared with the game's search; read from a system property whose default
     * comes from RefereeDiet.first with the two numbers shown.
     */
    private static final long CHECK_FIRST =
            Long.getLong("structure_omg_optimization.terrain.biome_depth_groups.check_first",
                    RefereeDiet.first(20_000L, 2_000L));
    /**
     * When true, every answer is compared with the game's search and CHECK_FIRST is ignored.
     */
    private static final boolean CHECK_ALL =
            Boolean.getBoolean("structure_omg_optimization.terrain.biome_depth_groups.check_all");
    private static final boolean PLANT =
            Boolean.getBoolean("structure_omg_optimization.terrain.biome_depth_groups.plant");
    /**
     * When true, column delegates to columnEarly, which also prunes against the largest group best
     * so far.
     */
    private static final boolean MICRO =
            Boolean.getBoolean("structure_omg_optimization.micro_opts");
    /**
     * Counts columns keyed at their first question in bulk mode; used only to log once when it
     * reaches 2000.
     */
    private static final AtomicLong BULK_BUILT = new AtomicLong();
    /**
     * With this on, a thread that has called bulk(true) builds an unseen column at its first
     * question rather than its second.
     */
    public static final boolean BULK_COLUMNS =
            Boolean.getBoolean("structure_omg_optimization.terrain.biome_bulk_columns");
    /**
     * The table index is masked with SLOTS - 1, so this must be a power of two; the default is 256
     * entries per slot.
     */
    private static final int SLOTS =
            Integer.getInteger("structure_omg_optimization.terrain.biome_depth_groups.slots", 256);

    /**
     * CALLS and COLUMN_ANSWERS are added in steps of 1024 from per-thread counts, so their sums
     * can lag by up to 1023 per thread.
     */
    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder COLUMN_ANSWERS = new LongAdder();
    public static final LongAdder COLUMNS_BUILT = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    /**
     * CHECKED decides when comparisons stop at CHECK_FIRST; CHECKS is the summable twin used in
     * log lines.
     */
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong PLANTED = new AtomicLong();

    // set after a difference from the game's answer or a failure; the game's search is used from then on
    private static volatile boolean off;
    /**
     * Set when the summary after 2,000,000 lookups is logged, so later calls skip it.
     */
    private static volatile boolean logged;

    /**
     * Flattened trees shared by all threads, keyed by identity of the parameter list; the map is
     * cleared entirely once it holds 64 entries, before the next insert.
     */
    private static final ConcurrentHashMap<Key, Flat> FLATS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Tl> TL = ThreadLocal.withInitial(Tl::new);

    /**
     * Compares by reference and identity hash, so the list's own equals is never used and two
     * distinct but equal lists get separate copies.
     */
    private record Key(Object list) {
        @Override public boolean equals(Object o) {
            return o instanceof Key k && k.list == list;
        }
        @Override public int hashCode() {
            return System.identityHashCode(list);
        }
    }

    // Per-thread cache for one parameter list: the last answer as a hint and a
    // hashed table of climate columns (best distance and leaf per depth group).
    private static final class Slot {
        /**
         * hint is the last answer's leaf index, or -1 for none. Each table entry stores the five
         * axes t0..t3 and t5 in keys, plus a state: 0 empty, 1 seen once, 2 built. bestC and
         * bestLeaf hold groups values per entry and are sized when the slot is assigned.
         */
        Object list;
        Flat flat;
        int hint = -1;
        final long[] keys = new long[SLOTS * 5];
        final byte[] state = new byte[SLOTS];
        long[] bestC;
        int[] bestLeaf;
    }

    private static final class Tl {
        /**
         * Four slots per thread, replaced round robin through next; calls and colCalls are local
         * counts flushed every 1024.
         */
        final Slot[] slots = {new Slot(), new Slot(), new Slot(), new Slot()};
        int next;
        int calls;
        int colCalls;
        boolean bulk;
    }

    // Marks the current thread as filling a chunk's biomes, so columns are built
    // at their first question when BULK_COLUMNS is on.
    public static void bulk(boolean on) {
        // The flag stays set for this thread until bulk(false) is called, and only matters when
        // BULK_COLUMNS is on.
        TL.get().bulk = on;
    }

    /**
     * Nodes are numbered breadth-first from root 0, so each node's children are contiguous; node
     * i's box occupies lo and hi at [i*7, i*7+7).
     */
    private static final class Flat {
        long[] lo, hi;
        int[] first, count;   // count >= 0: internal, children first..first+count; count < 0: leaf,
        //                     value, plus group in `group`
        Object[] value;
        Object[] node;        // leaf's R-tree node object, used to seed the game's lastResult hint
        int[] dfs;            // leaves numbered in depth-first traversal order
        int[] group;          // leaf -> index of its depth interval
        long[] mask;          // subtree -> depth groups reachable under it
        /**
         * Depth interval per group, gLo[g]..gHi[g]; groups never exceeds 63, so each group fits
         * one bit of a long mask.
         */
        long[] gLo, gHi;
        int groups;
        ThreadLocal<Object> gameHint; // the R-tree's lastResult

        // squared distance from t to node n's box over all seven axes
        long dist(int n, long[] t) {
            // Each axis adds the squared gap outside the box and nothing inside it. For t=5 and
            // box [2,3], above is 2 and the axis adds 4. For t=5 and box [2,8], above and below
            // are both -3, so the axis adds 0.
            long d = 0;
            int b = n * 7;
            for (int i = 0; i < 7; i++) {
                long above = t[i] - hi[b + i];
                long below = lo[b + i] - t[i];
                long x = above > 0 ? above : Math.max(below, 0);
                d += x * x;
            }
            return d;
        }

        // as dist, but with the depth axis (index 4) left out
        long dist6(int n, long[] t) {
            long d = 0;
            int b = n * 7;
            for (int i = 0; i < 7; i++) {
                if (i != 4) {
                    long above = t[i] - hi[b + i];
                    long below = lo[b + i] - t[i];
                    long x = above > 0 ? above : Math.max(below, 0);
                    d += x * x;
                }
            }
            return d;
        }

        // as dist6, stopping once the running sum reaches `limit`
        long dist6Limit(int n, long[] t, long limit) {
            // When it stops early the partial sum is already at least limit, so callers must only
            // compare the result against limit.
            long d = 0;
            int b = n * 7;
            for (int i = 0; i < 7; i++) {
                if (i != 4) {
                    long above = t[i] - hi[b + i];
                    long below = lo[b + i] - t[i];
                    long x = above > 0 ? above : Math.max(below, 0);
                    d += x * x;
                    if (d >= limit) return d;
                }
            }
            return d;
        }

        // as column, but skips children whose distance reaches the worst group best (worst[0])
        void columnEarly(int n, long[] t, long[] bestC, int[] bestLeaf, int base, long[] worst) {
            // worst is a one-element array shared down the recursion, so an improvement found deep
            // inside tightens pruning in every caller's loop.
            int c0 = first[n], c1 = c0 + count[n];
            for (int c = c0; c < c1; c++) {
                long b = dist6Limit(c, t, worst[0]);
                if (b >= worst[0]) continue;
                // A child is entered only if its box distance beats the current best of at least
                // one group that occurs under it.
                long m = mask[c];
                boolean need = false;
                for (; m != 0; m &= m - 1) {
                    if (b < bestC[base + Long.numberOfTrailingZeros(m)]) {
                        need = true;
                        break;
                    }
                }
                if (!need) continue;
                if (count[c] < 0) {
                    int g = base + group[c];
                    if (b < bestC[g]) {
                        bestC[g] = b;
                        bestLeaf[g] = c;
                        // The worst best is recomputed over all groups after each improvement,
                        // because the improved group may have been the worst.
                        long w = 0;
                        for (int k = 0; k < groups; k++) w = Math.max(w, bestC[base + k]);
                        worst[0] = w;
                    }
                } else {
                    columnEarly(c, t, bestC, bestLeaf, base, worst);
                }
            }
        }

        // one descent filling, per depth group, the best depth-free distance and its leaf;
        // subtrees are skipped when they cannot improve any group they contain
        void column(int n, long[] t, long[] bestC, int[] bestLeaf, int base) {
            if (MICRO) {
                long w = 0;
                for (int k = 0; k < groups; k++) w = Math.max(w, bestC[base + k]);
                columnEarly(n, t, bestC, bestLeaf, base, new long[]{w});
                return;
            }
            // The root must be internal; both callers handle a single-leaf tree before calling.
            int c0 = first[n], c1 = c0 + count[n];
            for (int c = c0; c < c1; c++) {
                // Depth is left out, so a leaf's full distance is later bestC of its group plus
                // one depth term shared by every leaf of that group, because they share the depth
                // interval.
                long b = dist6(c, t);
                long m = mask[c];
                boolean need = false;
                for (; m != 0; m &= m - 1) {
                    if (b < bestC[base + Long.numberOfTrailingZeros(m)]) {
                        // strict: on a tie the earlier leaf stays
                        need = true;
                        break;
                    }
                }
                if (!need) continue;
                if (count[c] < 0) {
                    int g = base + group[c];
                    // Children are visited in order, so among equal distances the kept leaf has
                    // the smallest depth-first number.
                    if (b < bestC[g]) {
                        bestC[g] = b;
                        bestLeaf[g] = c;
                    }
                } else {
                    column(c, t, bestC, bestLeaf, base);
                }
            }
        }

        // collects the values of all leaves that tie the best distance of their depth group
        void ties(int n, long[] t, long[] bestC, List<Object> out) {
            // Uses <= so subtrees that may hold an equal leaf are still entered. bestC is indexed
            // without a base, so it must start at group 0, as in columnValues.
            int c0 = first[n], c1 = c0 + count[n];
            for (int c = c0; c < c1; c++) {
                long b = dist6(c, t);
                long m = mask[c];
                boolean need = false;
                for (; m != 0; m &= m - 1) {
                    if (b <= bestC[Long.numberOfTrailingZeros(m)]) {
                        need = true;
                        break;
                    }
                }
                if (!need) continue;
                if (count[c] < 0) {
                    // Duplicate values are not removed, and every group contributes its tying
                    // leaves regardless of depth.
                    if (b == bestC[group[c]]) out.add(value[c]);
                } else {
                    ties(c, t, bestC, out);
                }
            }
        }

        // nearest leaf search in the game's order, starting from the last answer
        int search(int node, int lastLeaf, long[] t) {
            // Starts from the last answer's full distance, and returns at once on an exact hit.
            long best = lastLeaf < 0 ? Long.MAX_VALUE : dist(lastLeaf, t);
            if (best == 0) return lastLeaf;
            int closest = lastLeaf;
            int c0 = first[node], c1 = c0 + count[node];
            for (int c = c0; c < c1; c++) {
                long d = dist(c, t);
                // A child is searched and a leaf adopted only when strictly closer, so on equal
                // distance the answer found first stays.
                if (best > d) {
                    // The recursion starts from the best leaf found so far, not from the original
                    // hint.
                    int leaf = count[c] < 0 ? c : search(c, closest, t);
                    long ld = leaf == c ? d : dist(leaf, t);
                    if (best > ld) {
                        best = ld;
                        closest = leaf;
                    }
                }
            }
            return closest;
        }
    }

    /**
     * Reads the index, root, lastResult, parameterSpace, children and value fields by reflection;
     * a missing field throws, and both callers catch it.
     */
    private static Flat build(Object parameterList) throws ReflectiveOperationException {
        Field fIndex = parameterList.getClass().getDeclaredField("index");
        fIndex.setAccessible(true);
        Object rtree = fIndex.get(parameterList);
        Field fRoot = rtree.getClass().getDeclaredField("root");
        fRoot.setAccessible(true);
        Field fLast = rtree.getClass().getDeclaredField("lastResult");
        fLast.setAccessible(true);

        Object root = fRoot.get(rtree);
        ClassLoader cl = rtree.getClass().getClassLoader();
        // Passing false loads the node classes from the tree's own class loader without
        // initializing them.
        Class<?> nodeC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Node", false, cl);
        Class<?> subC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$SubTree", false, cl);
        Class<?> leafC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Leaf", false, cl);
        Field fSpace = nodeC.getDeclaredField("parameterSpace");
        fSpace.setAccessible(true);
        Field fChildren = subC.getDeclaredField("children");
        fChildren.setAccessible(true);
        Field fValue = leafC.getDeclaredField("value");
        fValue.setAccessible(true);

        // pass 1: list nodes breadth-first, record structure
        List<Integer> firstL = new ArrayList<>(), countL = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        nodes.add(root);
        // The list grows while it is read, which makes the walk breadth-first. A root with three
        // children records first=1 and count=3, and its children land at 1, 2 and 3.
        for (int i = 0; i < nodes.size(); i++) {
            Object n = nodes.get(i);
            if (subC.isInstance(n)) {
                Object[] kids = (Object[]) fChildren.get(n);
                firstL.add(nodes.size());
                countL.add(kids.length);
                for (Object k : kids) nodes.add(k);
            } else if (leafC.isInstance(n)) {
                // Leaves are marked by count -1; their first value is never read.
                firstL.add(0);
                countL.add(-1);
            } else {
                throw new IllegalStateException("unknown R-tree node " + n.getClass().getName());
            }
        }
        int total = nodes.size();

        Flat f = new Flat();
        f.lo = new long[total * 7];
        f.hi = new long[total * 7];
        f.first = new int[total];
        f.count = new int[total];
        f.value = new Object[total];
        f.node = new Object[total];
        f.dfs = new int[total];
        f.group = new int[total];
        f.mask = new long[total];

        // Groups are numbered by first appearance in breadth-first order; the linear scan stays
        // short because at most 63 intervals are allowed.
        List<long[]> intervals = new ArrayList<>();  // distinct (depth.min, depth.max)
        for (int i = 0; i < total; i++) {
            Object n = nodes.get(i);
            Climate.Parameter[] space = (Climate.Parameter[]) fSpace.get(n);
            if (space.length != 7) {
                throw new IllegalStateException("R-tree node with " + space.length + " parameters");
            }
            for (int d = 0; d < 7; d++) {
                f.lo[i * 7 + d] = space[d].min();
                f.hi[i * 7 + d] = space[d].max();
            }
            f.first[i] = firstL.get(i);
            f.count[i] = countL.get(i);
            if (f.count[i] < 0) {
                f.value[i] = fValue.get(n);
                f.node[i] = n;
                // group leaves by their depth interval
                long a = space[4].min(), b = space[4].max();
                int g = -1;
                for (int k = 0; k < intervals.size(); k++) {
                    if (intervals.get(k)[0] == a && intervals.get(k)[1] == b) {
                        g = k;
                        break;
                    }
                }
                if (g < 0) {
                    g = intervals.size();
                    // Keeps every group bit below the sign bit of the mask.
                    if (g >= 63) throw new IllegalStateException("more than 63 depth intervals");
                    intervals.add(new long[]{a, b});
                }
                f.group[i] = g;
            }
        }
        f.groups = intervals.size();
        f.gLo = new long[f.groups];
        f.gHi = new long[f.groups];
        for (int k = 0; k < f.groups; k++) {
            f.gLo[k] = intervals.get(k)[0];
            f.gHi[k] = intervals.get(k)[1];
        }
        // Must run after the loop above, since it reads group for every leaf.
        numberLeaves(f, 0, new int[1]);
        // This is the tree's own ThreadLocal, so setting it in find changes where the game's next
        // search starts on that thread.
        f.gameHint = (ThreadLocal<Object>) fLast.get(rtree);
        return f;
    }

    /**
     * Numbers leaves in depth-first order through the shared counter, and returns the OR of group
     * bits below n. Leaves of groups 0 and 2 under one node give that node mask 0b101.
     */
    private static long numberLeaves(Flat f, int n, int[] counter) {
        if (f.count[n] < 0) {
            f.dfs[n] = counter[0]++;
            f.mask[n] = 1L << f.group[n];
            return f.mask[n];
        }
        long m = 0;
        int c = f.first[n], e = c + f.count[n];
        for (; c < e; c++) m |= numberLeaves(f, c, counter);
        f.mask[n] = m;
        return m;
    }

    // Values of all leaves at the best depth-free distance of each depth group;
    // null when disabled or on failure.
    public static Object[] columnValues(Object list, Climate.TargetPoint point) {
        // Null also results when the option is off.
        if (off || !OmgOpt.terrainBiomeDepthGroups) return null;
        try {
            Key key = new Key(list);
            Flat f = FLATS.get(key);
            // Two threads may both build; putIfAbsent keeps whichever copy was stored first, and
            // the other copy is dropped.
            if (f == null) {
                f = build(list);
                if (FLATS.size() >= 64) FLATS.clear();
                Flat prev = FLATS.putIfAbsent(key, f);
                if (prev != null) f = prev;
            }
            // The seventh coordinate is 0 for every query.
            long[] t = {point.temperature(), point.humidity(), point.continentalness(), point.erosion(),
                    point.depth(), point.weirdness(), 0};
            // A single-leaf tree has just one possible value.
            if (f.count[0] < 0) return new Object[]{f.value[0]};
            long[] bestC = new long[f.groups];
            int[] bestLeaf = new int[f.groups];
            Arrays.fill(bestC, Long.MAX_VALUE);
            Arrays.fill(bestLeaf, -1);
            f.column(0, t, bestC, bestLeaf, 0);
            ArrayList<Object> out = new ArrayList<>(f.groups + 4);
            // The result is not reduced to one answer and ignores depth; it lists the tying best
            // leaves of every group.
            f.ties(0, t, bestC, out);
            return out.toArray();
        } catch (Throwable e) {
            return null;
        }
    }

    // Biome lookup answered from cached climate columns where possible; the first
    // answers are compared with the game's own search, and any difference or failure
    // switches this off.
    public static Object find(Object list, Climate.TargetPoint point, Operation<Object> original) {
        if (off || !OmgOpt.terrainBiomeDepthGroups) return original.call(point);
        try {
            Tl tl = TL.get();
            Slot s = null;
            // Slots are matched by list identity only.
            for (Slot x : tl.slots) {
                if (x.list == list) {
                    s = x;
                    break;
                }
            }
            if (s == null) {
                Key key = new Key(list);
                Flat built = FLATS.get(key);
                if (built == null) {
                    built = build(list);
                    if (FLATS.size() >= 64) FLATS.clear();
                    Flat prev = FLATS.putIfAbsent(key, built);
                    if (prev != null) {
                        built = prev;
                    } else {
                        EvteTecOptimization.LOGGER.info("[Structure OMG biome groups] climate R-tree copied: {} nodes, {} depth groups",
                                built.first.length, built.groups);
                    }
                }
                // The evicted slot's columns are lost; clearing state makes its old keys unusable.
                s = tl.slots[tl.next];
                // Parsed as (next + 1) & 3 because + binds tighter than &, cycling through 0, 1,
                // 2, 3.
                tl.next = tl.next + 1 & 3;
                s.list = list;
                s.flat = built;
                s.hint = -1;
                Arrays.fill(s.state, (byte) 0);
                s.bestC = new long[SLOTS * built.groups];
                s.bestLeaf = new int[SLOTS * built.groups];
            }
            Flat f = s.flat;
            long[] t = {point.temperature(), point.humidity(), point.continentalness(), point.erosion(),
                    point.depth(), point.weirdness(), 0};
            int leaf;
            if (f.count[0] < 0) {
                leaf = 0;
            } else {
                // hash of the five depth-free climate axes
                long h = t[0] * -7046029254386353131L ^ t[1] * -4417276706812531889L ^ t[2] * 1609587929392839161L
                        ^ t[3] * -2960836687051489901L ^ t[5] * -49064778989728563L;
                // Folds the high bits down and masks to the table size. A different column hashing
                // to the same entry fails the key match below and overwrites it.
                int slot = (int) (h ^ h >>> 29) & SLOTS - 1;
                int kb = slot * 5;
                boolean same = s.state[slot] != 0 && s.keys[kb] == t[0] && s.keys[kb + 1] == t[1]
                        && s.keys[kb + 2] == t[2] && s.keys[kb + 3] == t[3] && s.keys[kb + 4] == t[5];
                // Bulk mode stores the key as seen, so the block below builds the column at once.
                if (!same && BULK_COLUMNS && tl.bulk) {
                    s.keys[kb] = t[0];
                    s.keys[kb + 1] = t[1];
                    s.keys[kb + 2] = t[2];
                    s.keys[kb + 3] = t[3];
                    s.keys[kb + 4] = t[5];
                    s.state[slot] = 1;
                    same = true;
                    if (BULK_BUILT.incrementAndGet() == 2000L) {
                        EvteTecOptimization.LOGGER.info("[Structure OMG biome groups] bulk columns: 2000 climate columns built at their first question inside a chunk biome fill");
                    }
                }
                // state 1: column seen once, built on the second question; state 2: column built
                if (same && s.state[slot] == 1) {
                    int base = slot * f.groups;
                    Arrays.fill(s.bestC, base, base + f.groups, Long.MAX_VALUE);
                    Arrays.fill(s.bestLeaf, base, base + f.groups, -1);
                    f.column(0, t, s.bestC, s.bestLeaf, base);
                    s.state[slot] = 2;
                    COLUMNS_BUILT.increment();
                }
                if (same) {
                    int base = slot * f.groups;
                    long best = Long.MAX_VALUE;
                    int bl = -1;
                    // Full distance per group is bestC plus the squared depth gap. With t[4]=10
                    // and interval [0,4], above is 6 and d is bestC+36. With t[4]=2 the gap is 0.
                    for (int g = 0; g < f.groups; g++) {
                        int l = s.bestLeaf[base + g];
                        // A group keeps -1 only if no leaf of it improved its best.
                        if (l < 0) continue;
                        long above = t[4] - f.gHi[g];
                        long below = f.gLo[g] - t[4];
                        long x = above > 0 ? above : Math.max(below, 0);
                        long d = s.bestC[base + g] + x * x;
                        // Equal distances go to the leaf earlier in depth-first order.
                        if (d < best || d == best && f.dfs[l] < f.dfs[bl]) {
                            best = d;
                            bl = l;
                        }
                    }
                    // The previous answer is kept when it is exactly as close as the best, as
                    // search does by starting from its hint.
                    leaf = s.hint >= 0 && f.dist(s.hint, t) == best ? s.hint : bl;
                    if ((++tl.colCalls & 0x3ff) == 0) COLUMN_ANSWERS.add(1024L);
                } else {
                    // On a miss the key is stored with state 1 and the answer comes from search;
                    // the next question with the same axes builds the column.
                    s.keys[kb] = t[0];
                    s.keys[kb + 1] = t[1];
                    s.keys[kb + 2] = t[2];
                    s.keys[kb + 3] = t[3];
                    s.keys[kb + 4] = t[5];
                    s.state[slot] = 1;
                    leaf = f.search(0, s.hint, t);
                }
            }
            // The hint before this answer is kept so the game's search below can start from the
            // same leaf.
            int previous = s.hint;
            s.hint = leaf;
            Object result = f.value[leaf];
            if ((++tl.calls & 0x3ff) == 0) CALLS.add(1024L);
            // test switch: deliberately give one wrong answer to exercise the comparison
            if (PLANT && PLANTED.incrementAndGet() == 1000L) {
                for (int i = 0; i < f.value.length; i++) {
                    if (f.count[i] < 0 && f.value[i] != result) {
                        result = f.value[i];
                        break;
                    }
                }
            }
            // Once CHECK_FIRST answers are compared, unless CHECK_ALL is set, the result is
            // returned unchecked.
            if (!CHECK_ALL && CHECKED.get() >= CHECK_FIRST) {
                if (!logged && CALLS.sum() >= 2_000_000L) {
                    logged = true;
                    EvteTecOptimization.LOGGER.info("[Structure OMG biome groups] {} biome lookups, {} answered from a column, {} columns built, {} compared, {} differences",
                            CALLS.sum(), COLUMN_ANSWERS.sum(), COLUMNS_BUILT.sum(), CHECKS.sum(), MISMATCHES.sum());
                }
                return result;
            }
            CHECKED.incrementAndGet();
            CHECKS.increment();
            // The game's lastResult is set to the previous answer's node, or null when there was
            // none, so both searches start alike.
            f.gameHint.set(previous < 0 ? null : f.node[previous]);
            Object reference = original.call(point);
            // Answers are compared by reference.
            if (reference != result) {
                MISMATCHES.increment();
                // The flag is shared, so every thread falls back; this call returns the game's
                // answer.
                off = true;
                EvteTecOptimization.LOGGER.error("[Structure OMG biome groups] the depth-group answer DIFFERS from the game's search ({} against {}); switched OFF for this run",
                        result, reference);
                return reference;
            }
            // Logged only when the count lands exactly on CHECK_FIRST.
            if (CHECKED.get() == CHECK_FIRST) {
                EvteTecOptimization.LOGGER.info("[Structure OMG biome groups] {} answers compared with the game's own search, {} differences",
                        CHECKS.sum(), MISMATCHES.sum());
            }
            return result;
        } catch (Throwable e) {
            // Any exception, including one from build, disables this for all threads and falls
            // back to the game's search.
            off = true;
            EvteTecOptimization.LOGGER.warn("[Structure OMG biome groups] disabled: {}", e.toString());
            return original.call(point);
        }
    }
}
