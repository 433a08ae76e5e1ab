package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.TerrainOpt;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.biome.Climate;

/**
 * Biolith's climate lookup, answered per column of equal temperature, humidity, continentalness,
 * erosion and weirdness instead of one full R-tree search per query.
 *
 * <p>The climate R-tree is copied once into flat arrays. For a column, the tree is walked without
 * the depth parameter, keeping per depth group the best leaf and the best leaf of another key.
 * The depth of a query then only adds the squared gap to each group's depth interval. An answer is
 * given only if both the winner and the penultimate leaf are unique; otherwise {@code null} leaves
 * the lookup to Biolith. The answer is a {@code BiolithFittestNodes} built from the two leaves,
 * and Biolith's remembered leaves are kept up to date through {@link #syncSeeds}.
 *
 * <p>Answers are compared with Biolith's own search at the start, then sparsely; the first
 * difference switches the column lookup off for the run.
 */
public final class BiolithColumns {

    private BiolithColumns() {}

    private static final boolean CHECK_ALL = Boolean.getBoolean("structure_omg_optimization.terrain.biolith_cols.check_all");   // compare every column answer with Biolith's own
    private static final boolean PLANT     = Boolean.getBoolean("structure_omg_optimization.terrain.biolith_cols.plant");         // self-test: the third column answer gets its two leaves swapped; the check must catch it

    // self-check against Biolith's own search: the first answers, then sparsely, and once per
    // BUILD_CHECK_MASK+1 column builds
    private static final long CHECK_FIRST = RefereeDiet.first(20000L, 256L);
    /**
     * Must stay a power of two, because okN & (CHECK_EVERY - 1) is 0 exactly on its multiples.
     */
    private static final long CHECK_EVERY = RefereeDiet.every(1L << 12, 1L << 14);   // power of two: the check masks instead of dividing

    /**
     * With every(8, 64) returning a power of two, this mask is 0 exactly once per that many
     * builds.
     */
    private static final long BUILD_CHECK_MASK = RefereeDiet.every(8, 64) - 1;   // must be a power of two minus one

    /** Columns per flat copy, indexed by the top 10 bits of the column hash. */
    private static final int SLOTS = 1 << 10;

    /** Flat copies with more depth groups are not used. */
    private static final int MAX_GROUPS = 16;

    private static final AtomicLong SEQ = new AtomicLong();

    /** Result of the walk for one column. */
    private static final class Col {
        boolean valid;                        // holds a finished walk for kT..kW
        // a first miss only remembers its point; the column is built when the same point asks again
        boolean pending;
        long pT, pH, pC, pE, pW;
        // point of the built column
        long kT, kH, kC, kE, kW;
        // per depth group: best distance b1 with its key k1 and leaf l1, and the best distance b2
        // of a leaf with another key, with its leaf l2
        final long[] b1 = new long[MAX_GROUPS], b2 = new long[MAX_GROUPS];
        final int[] l1 = new int[MAX_GROUPS], l2 = new int[MAX_GROUPS];
        final int[] k1 = new int[MAX_GROUPS];
        // set when another leaf reached the same distance as l1 / l2
        final boolean[] t1 = new boolean[MAX_GROUPS], t2 = new boolean[MAX_GROUPS];
        // prune limit per group: b1 for single-key groups, otherwise b2
        final long[] lim = new long[MAX_GROUPS];
        int groups;
        /** groups in which all leaves have the same key */
        boolean[] single;

        void reset(int k, boolean[] single) {
            groups = k;
            this.single = single;
            for (int g = 0; g < k; g++) {
                b1[g] = b2[g] = Long.MAX_VALUE;
                l1[g] = l2[g] = -1;
                k1[g] = -1;
                t1[g] = t2[g] = false;
                lim[g] = Long.MAX_VALUE;
            }
        }

        /** Offers one leaf at distance c to group g. */
        void offer(int g, long c, int key, int leaf) {
            long c1 = b1[g];
            // A strictly closer leaf takes first place. The old best keeps only a differing key as
            // second, because b2 must always belong to a key other than k1.
            if (c < c1) {
                // the old best moves to second place if its key differs from the new one
                if (c1 != Long.MAX_VALUE && key != k1[g]) {
                    b2[g] = c1;
                    l2[g] = l1[g];
                    t2[g] = t1[g];
                }
                b1[g] = c;
                k1[g] = key;
                l1[g] = leaf;
                t1[g] = false;
                // Single-key groups have no second key, so b2 stays at its maximum there and
                // pruning uses b1; mixed groups must keep leaves up to the best other-key
                // distance.
                lim[g] = single[g] ? b1[g] : b2[g];
                return;
            }
            // An equal distance from a different leaf makes the best leaf ambiguous. Re-offering
            // the same leaf does not.
            if (c == c1 && leaf != l1[g]) {
                t1[g] = true;
            }
            // A leaf with the best key never enters second place, so l2 is always a leaf of
            // another key than l1.
            if (key != k1[g]) {
                if (c < b2[g]) {
                    b2[g] = c;
                    l2[g] = leaf;
                    t2[g] = false;
                    lim[g] = single[g] ? b1[g] : b2[g];
                } else if (c == b2[g] && leaf != l2[g]) {
                    t2[g] = true;
                }
            }
        }
    }

    private static final class Tl {
        // up to four flat copies per thread
        final Flat[] flats = new Flat[4];
        final Col[][] cols = new Col[4][];            // columns per slot
        final long[] t = new long[7];        // target buffer for the walk
        int next;
        long calls;
        long builds;
        int missesInRow;   // column misses in a row
        // leaves last answered per slot, to be written into Biolith's remembered leaves
        final Object[] lastU = new Object[4];
        final Object[] lastP = new Object[4];
        // lastU/lastP not yet written to the tree
        final boolean[] dirty = new boolean[4];
        boolean anyDirty;
    }

    private static final class Flat {
        /** Seven longs per node: minimum and maximum of each climate parameter. */
        long[] lo, hi;
        /** The same without the depth parameter (index 4), six longs per node. */
        long[] lo6, hi6;

        /** One bit per depth group present at or below the node. */
        int[] mask;
        /** children of an inner node at [first, first+count); count is -1 for a leaf */
        int[] first, count;
        /** key id of a leaf */
        int[] allKey;
        /** depth group of a leaf (index in gLo/gHi) */
        int[] grp;
        /** leaf object per node index */
        Object[] leaf;
        /** depth interval per group */
        long[] gLo, gHi;
        /** per group: all leaves have the same key */
        boolean[] single;

        int k;
        Object owner;

        long dist6(int n, long[] qq) {
            int b = n * 6;
            long[] fl = lo6, fh = hi6;
            // target order (t,h,c,e,depth,w,offset): qq[4] is the depth and is left out
            long d = 0, x;
            // Distance to the interval [lo, hi] on one axis: positive above hi, positive below lo,
            // 0 inside. For example, lo = 2, hi = 5, q = 8 gives 3, adding 9.
            x = qq[0] - fh[b];     if (x < 0) x = fl[b]     - qq[0]; if (x > 0) d += x * x;
            x = qq[1] - fh[b + 1]; if (x < 0) x = fl[b + 1] - qq[1]; if (x > 0) d += x * x;
            x = qq[2] - fh[b + 2]; if (x < 0) x = fl[b + 2] - qq[2]; if (x > 0) d += x * x;
            x = qq[3] - fh[b + 3]; if (x < 0) x = fl[b + 3] - qq[3]; if (x > 0) d += x * x;
            x = qq[5] - fh[b + 4]; if (x < 0) x = fl[b + 4] - qq[5]; if (x > 0) d += x * x;
            x = qq[6] - fh[b + 5]; if (x < 0) x = fl[b + 5] - qq[6]; if (x > 0) d += x * x;
            return d;
        }

        /** Full distance over all seven parameters. */
        long dist7(int n, long[] qq) {
            long d = dist6(n, qq);
            int b = n * 7 + 4;
            long x = qq[4] - hi[b]; if (x < 0) x = lo[b] - qq[4]; if (x > 0) d += x * x;
            return d;
        }

        /**
         * Walks the children of a node, descending into those whose distance without depth is
         * within the limit of at least one depth group below them; ties are kept.
         */
        void walk(Col col, long[] qq, int node) {
            // Children are scanned in index order, so among equal distances the first leaf offered
            // keeps l1 and later ones only set the tie flag.
            int c0 = first[node], c1 = c0 + count[node];
            for (int c = c0; c < c1; c++) {
                long d = dist6(c, qq);
                int m = mask[c];
                boolean need = false;
                // Each set bit of the mask is one depth group present below child c; m &= m - 1
                // clears the lowest set bit, so only those groups' limits are tested.
                for (; m != 0; m &= m - 1) {
                    // Uses <= rather than <, so a subtree that could hold a leaf tying the current
                    // best is still entered; dropping the equality would hide ties and let a
                    // non-unique answer pass as unique.
                    if (d <= col.lim[Integer.numberOfTrailingZeros(m)]) {
                        need = true;
                        break;
                    }
                }
                if (need) {
                    if (count[c] < 0) {
                        col.offer(grp[c], d, allKey[c], c);
                    } else {
                        walk(col, qq, c);
                    }
                }
            }
        }
    }

    /** Flat copies by tree identity. */
    private static final ConcurrentHashMap<Key, Flat> FLATS = new ConcurrentHashMap<>();

    private record Key(Object tree) {
        @Override
        public boolean equals(Object o) {
            // Identity, not equals, so two trees with equal content still get separate flat copies
            // and remembered leaves.
            return o instanceof Key k && k.tree == tree;
        }

        @Override
        public int hashCode() {
            return java.lang.System.identityHashCode(tree);
        }
    }

    private static final class PendingVerify {
        Object result;
        Object uLeaf, pLeaf;
        int slot;
        Tl s;
    }

    @FunctionalInterface
    public interface Own {

        Object get() throws Throwable;
    }

    private static final ThreadLocal<PendingVerify> PENDING_VERIFY = ThreadLocal.withInitial(PendingVerify::new);
    private static final ThreadLocal<Tl> TL = ThreadLocal.withInitial(Tl::new);
    private static final Flat UNUSABLE = new Flat();     // marks trees the column lookup does not apply to

    /**
     * Returned by {@link #findTreeNoLambda} when an answer must be checked: the caller runs
     * Biolith's own search and passes its result to {@link #verifyTree(Object)}, or calls
     * {@link #abortVerify()}.
     */
    public static final Object NEED_VERIFY = new Object();
    /** Set while Biolith's own search runs, so that core() steps aside. */
    private static final ThreadLocal<boolean[]> BYPASS = ThreadLocal.withInitial(() -> new boolean[1]);
    private static volatile boolean off;
    private static volatile boolean announced;

    private static volatile boolean ready;
    private static volatile Field seedUltimate, seedPenultimate;
    private static Field indexField;
    private static MethodHandle fittestCtor, originalHandle;

    private static void findSeedFields(Object tree) {
        if (seedUltimate != null) {
            return;
        }
        Field u = null, p = null;
        for (Field f : tree.getClass().getDeclaredFields()) {
            if (f.getType() == ThreadLocal.class) {
                if (f.getName().contains("previousUltimateNode")) {
                    u = f;
                } else if (f.getName().contains("previousPenultimateNode")) {
                    p = f;
                }
            }
        }
        if (u == null || p == null) {
            throw new IllegalStateException("Biolith's remembered leaves (previousUltimateNode / previousPenultimateNode) were not found in "
                    + tree.getClass().getName());
        }
        u.setAccessible(true);
        p.setAccessible(true);
        // The penultimate field is stored before the volatile seedUltimate, which the early return
        // tests. Once that field is non-null, both are set.
        seedPenultimate = p;
        seedUltimate = u;
    }

    /** Writes the last answered leaves of a slot into Biolith's remembered leaves of the tree. */
    private static void syncSeeds(Tl s, int slot, Object tree) throws ReflectiveOperationException {
        // Clean slots skip the reflective writes. Only the calling thread's ThreadLocal values in
        // the tree change.
        if (!s.dirty[slot]) {
            return;
        }
        ((ThreadLocal) seedUltimate.get(tree)).set(s.lastU[slot]);
        ((ThreadLocal) seedPenultimate.get(tree)).set(s.lastP[slot]);
        s.dirty[slot] = false;
    }

    /** The climate tree of a parameter list. */
    private static Object indexOf(Climate.ParameterList<?> list) throws ReflectiveOperationException {
        Field f = indexField;
        if (f == null) {
            f = list.getClass().getDeclaredField("index");
            f.setAccessible(true);
            indexField = f;
        }
        return f.get(list);
    }

    /**
     * Synchronized and guarded by the volatile ready flag, so the handles are resolved once and
     * are seen fully set by any thread that reads ready as true.
     */
    private static synchronized void init(Object tree) throws ReflectiveOperationException {
        if (ready) {
            return;
        }
        ClassLoader cl = tree.getClass().getClassLoader();
        Class<?> fittestC = Class.forName("com.terraformersmc.biolith.api.biome.BiolithFittestNodes", false, cl);
        Class<?> leafC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Leaf", false, cl);
        fittestCtor = MethodHandles.publicLookup().findConstructor(fittestC,
                MethodType.methodType(void.class, leafC, long.class, leafC, long.class))
                .asType(MethodType.methodType(Object.class, Object.class, long.class, Object.class, long.class));
        Class<?> compat = Class.forName("com.terraformersmc.biolith.impl.compat.VanillaCompat", false, cl);
        originalHandle = MethodHandles.publicLookup().findStatic(compat, "getBiome",
                        MethodType.methodType(fittestC, Climate.TargetPoint.class, Climate.ParameterList.class))
                .asType(MethodType.methodType(Object.class, Object.class, Object.class));
        ready = true;
    }

    /** Builds the flat copy of a tree, or returns null if the column lookup does not apply to it. */
    private static Flat build(Object tree) throws ReflectiveOperationException {
        ClassLoader cl = tree.getClass().getClassLoader();
        Field fRoot = tree.getClass().getDeclaredField("root");
        fRoot.setAccessible(true);
        Object root = fRoot.get(tree);
        Class<?> nodeC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Node", false, cl);
        Class<?> subC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$SubTree", false, cl);
        Class<?> leafC = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Leaf", false, cl);
        Field fSpace = nodeC.getDeclaredField("parameterSpace");
        fSpace.setAccessible(true);
        Field fChildren = subC.getDeclaredField("children");
        fChildren.setAccessible(true);
        Method keyOf = tree.getClass().getDeclaredMethod("biolith$keyOf", leafC);
        keyOf.setAccessible(true);
        Method identifier = null, distance = null;
        for (Method m : nodeC.getDeclaredMethods()) {
            if (m.getName().equals("distance") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == long[].class) {
                distance = m;
                distance.setAccessible(true);
            }
        }
        if (!subC.isInstance(root)) {
            return null;
        }

        // breadth-first numbering: the children of each node are consecutive
        List<Object> nodes = new ArrayList<>();
        List<Integer> firstL = new ArrayList<>(), countL = new ArrayList<>();
        nodes.add(root);
        for (int i = 0; i < nodes.size(); i++) {
            Object n = nodes.get(i);
            if (subC.isInstance(n)) {
                Object[] kids = (Object[]) fChildren.get(n);
                firstL.add(nodes.size());
                countL.add(kids.length);
                for (Object k : kids) {
                    nodes.add(k);
                }
            } else {
                firstL.add(0);
                countL.add(-1);
            }
        }
        int total = nodes.size();
        Flat f = new Flat();
        f.lo = new long[total * 7];
        f.hi = new long[total * 7];
        f.first = new int[total];
        f.count = new int[total];
        f.allKey = new int[total];
        f.grp = new int[total];
        f.leaf = new Object[total];
        HashMap<Object, Integer> ids = new HashMap<>();
        HashMap<Long, Integer> groups = new HashMap<>();
        List<long[]> groupBox = new ArrayList<>();
        Method minM = null, maxM = null;
        for (int i = 0; i < total; i++) {
            Object n = nodes.get(i);
            Object[] space = (Object[]) fSpace.get(n);
            if (space.length != 7) {
                throw new IllegalStateException("R-tree node with " + space.length + " parameters");
            }
            if (minM == null) {
                minM = space[0].getClass().getMethod("min");
                maxM = space[0].getClass().getMethod("max");
            }
            for (int d = 0; d < 7; d++) {
                f.lo[i * 7 + d] = (Long) minM.invoke(space[d]);
                f.hi[i * 7 + d] = (Long) maxM.invoke(space[d]);
            }
            f.first[i] = firstL.get(i);
            f.count[i] = countL.get(i);
            if (countL.get(i) < 0) {
                Object key = keyOf.invoke(tree, n);
                if (identifier == null) {
                    identifier = key.getClass().getMethod("identifier");
                }
                Object id = identifier.invoke(key);
                f.allKey[i] = ids.computeIfAbsent(id, k -> ids.size());
                f.leaf[i] = n;
                // depth group = the leaf's exact depth interval
                long lo4 = f.lo[i * 7 + 4], hi4 = f.hi[i * 7 + 4];
                // Packs the depth interval into one long key. Distinct intervals can map to the
                // same key, which the check below turns into an error instead of a merged group.
                long gk = lo4 * 1_000_003L + hi4;
                Integer g = groups.get(gk);
                if (g == null) {
                    g = groupBox.size();
                    groups.put(gk, g);
                    groupBox.add(new long[] { lo4, hi4 });
                }
                // two intervals with the same hash key cannot be told apart
                if (groupBox.get(g)[0] != lo4 || groupBox.get(g)[1] != hi4) {
                    throw new IllegalStateException("depth group key collision");
                }
                f.grp[i] = g;
            }
        }
        // single-key tree, or too many depth groups: the column lookup does not apply
        if (ids.size() < 2 || groupBox.size() > MAX_GROUPS) {
            return null;
        }
        f.k = groupBox.size();
        f.gLo = new long[f.k];
        f.gHi = new long[f.k];
        f.single = new boolean[f.k];
        int[] firstKey = new int[f.k];
        Arrays.fill(firstKey, -1);
        Arrays.fill(f.single, true);
        for (int i = 0; i < total; i++) {
            if (f.count[i] < 0) {
                int g = f.grp[i];
                if (firstKey[g] < 0) {
                    firstKey[g] = f.allKey[i];
                } else if (firstKey[g] != f.allKey[i]) {
                    f.single[g] = false;
                }
            }
        }
        for (int g = 0; g < f.k; g++) {
            f.gLo[g] = groupBox.get(g)[0];
            f.gHi[g] = groupBox.get(g)[1];
        }
        f.lo6 = new long[total * 6];
        f.hi6 = new long[total * 6];
        f.mask = new int[total];
        // Copies every parameter except depth (index 4), so lo6 index 4 holds the weirdness bounds
        // and index 5 the offset bounds. dist6 reads the target in that shifted order.
        for (int i = 0; i < total; i++) {
            int j = 0;
            for (int d = 0; d < 7; d++) {
                if (d != 4) {
                    f.lo6[i * 6 + j] = f.lo[i * 7 + d];
                    f.hi6[i * 6 + j] = f.hi[i * 7 + d];
                    j++;
                }
            }
        }
        // Children always have higher indices than their parent under breadth-first numbering, so
        // walking from the last index down fills every child's mask before its parent reads it.
        for (int i = total - 1; i >= 0; i--) {
            if (f.count[i] < 0) {
                f.mask[i] = 1 << f.grp[i];
            } else {
                int m = 0;
                for (int c = f.first[i]; c < f.first[i] + f.count[i]; c++) {
                    m |= f.mask[c];
                }
                f.mask[i] = m;
            }
        }
        // the flat distance must equal the game's Node.distance on random points
        if (distance == null) {
            throw new IllegalStateException("Node.distance(long[]) not found: the flat distance cannot be checked");
        }
        // The fixed seed makes this check repeat the same 2000 points on every build, so a failure
        // can be reproduced.
        SplittableRandom rnd = new SplittableRandom(0x5EEDL);
        long[] t = new long[7];
        for (int round = 0; round < 2000; round++) {
            for (int d = 0; d < 7; d++) {
                t[d] = rnd.nextLong(-20_000, 20_001);
            }
            int n = rnd.nextInt(total);
            // dist7 adds the depth term to dist6. Matching Node.distance here confirms both the
            // parameter order and the squared-gap formula before any answer is given.
            if (f.dist7(n, t) != (Long) distance.invoke(nodes.get(n), t)) {
                throw new IllegalStateException("the flat distance differs from the game's distance");
            }
        }
        return f;
    }

    /** Squared distance of a depth to the depth interval of group g. */
    private static long gap2(Flat f, int g, long depth) {
        // Example: for the interval [0, 3], depth 5 gives x = 2 and -2 gives x = 2, both adding 4;
        // depth 1 lies inside and adds 0.
        long x = depth - f.gHi[g];
        if (x < 0) {
            x = f.gLo[g] - depth;
        }
        return x > 0 ? x * x : 0;
    }

    /**
     * Answers a climate lookup from the columns; {@code null} means Biolith's own search must run.
     */
    public static Object find(Climate.TargetPoint point, Climate.ParameterList<?> list) {
        return core(point, null, list, null);
    }

    /**
     * Like {@link #findTree(Climate.TargetPoint, Object, Own)} without a callback for Biolith's own
     * search: an answer to be checked is returned as {@link #NEED_VERIFY}.
     */
    public static Object findTreeNoLambda(Climate.TargetPoint point, Object tree) {
        return core(point, tree, null, null);
    }

    public static void abortVerify() {
        PendingVerify pv = PENDING_VERIFY.get();
        // Drops the pending answer without touching the remembered leaves, and ends the bypass for
        // this thread.
        pv.result = pv.uLeaf = pv.pLeaf = null;
        pv.s = null;
        BYPASS.get()[0] = false;
    }

    /** Compares the pending column answer with Biolith's own and returns the answer to use. */
    public static Object verifyTree(Object ref) {
        PendingVerify pv = PENDING_VERIFY.get();
        Object out = pv.result;
        Tl s = pv.s;
        int slot = pv.slot;
        Object u = pv.uLeaf, p = pv.pLeaf;
        // PendingVerify is cleared before comparing, so a later call never reads a stale answer.
        pv.result = pv.uLeaf = pv.pLeaf = null;
        pv.s = null;
        BYPASS.get()[0] = false;
        CHECKED.increment();
        // Same rule as the in-line check: on a difference the lookup is switched off and Biolith's
        // answer is used.
        if (!Objects.equals(ref, out)) {
            MISMATCHES.increment();
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG biolith columns] the column answer DIFFERS from Biolith's own ({} against {}); it is switched OFF for this run", out, ref);
            s.dirty[slot] = false;
            return ref;
        }
        s.lastU[slot] = u;
        s.lastP[slot] = p;
        s.dirty[slot] = false;
        return out;
    }

    public static Object findTree(Climate.TargetPoint point, Object tree, Own own) {
        return core(point, tree, null, own);
    }

    private static volatile Boolean terraBlenderLoaded;

    private static boolean terraBlenderPresent(Object owner) {
        // The presence of TerraBlender is looked up once and cached for the run; a racing
        // duplicate lookup gives the same result.
        Boolean tb = terraBlenderLoaded;
        if (tb != null) {
            return tb;
        }
        // looked up in the sample's loader and in the context loader
        boolean present = false;
        for (ClassLoader l : new ClassLoader[] { owner.getClass().getClassLoader(),
                Thread.currentThread().getContextClassLoader() }) {
            try {
                Class.forName("terrablender.core.TerraBlender", false, l);
                present = true;
                break;
            } catch (ClassNotFoundException | LinkageError e) {
                // not visible
            }
        }
        terraBlenderLoaded = present;
        return present;
    }

    private static Object core(Climate.TargetPoint point, Object treeIn,
                                       Climate.ParameterList<?> list, Own own) {
        // When the lookup is off, leaves still pending from earlier answers are written out, so
        // Biolith's own state keeps up.
        if (off || !OmgOpt.terrainBiolithCols) {
            flushIfDirty();
            return null;
        }
        boolean[] bypass = BYPASS.get();
        if (bypass[0]) {
            return null;
        }
        try {
            Object tree = treeIn;
            if (tree == null) {
                // with TerraBlender present, lookups through the parameter list are left to Biolith
                if (terraBlenderPresent(list)) {
                    flushIfDirty();
                    return null;
                }
                tree = indexOf(list);
            }

            Tl s = TL.get();
            int slot = -1;
            for (int i = 0; i < 4; i++) {
                Flat fx = s.flats[i];
                // Slots are matched by tree identity, the same rule as Key.
                if (fx != null && fx.owner == tree) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                Key key = new Key(tree);
                Flat built = FLATS.get(key);
                if (built == null) {
                    if (!ready) {
                        init(tree);
                    }
                    findSeedFields(tree);
                    Flat b = build(tree);
                    // Clears the shared map once it holds MAX_GROUPS entries, which bounds how
                    // many trees stay referenced. Threads keep the copies already in their slots.
                    if (FLATS.size() >= MAX_GROUPS) {
                        FLATS.clear();
                    }
                    if (b == null) {
                        EvteTecOptimization.LOGGER.info("[Structure OMG biolith columns] not used for one climate tree: it has one biome only or more than {} depth groups", MAX_GROUPS);
                        // putIfAbsent lets a racing thread's entry win. Either way every thread
                        // ends up using the same stored value.
                        built = FLATS.putIfAbsent(key, UNUSABLE);
                        if (built == null) {
                            built = UNUSABLE;
                        }
                    } else {
                        b.owner = tree;
                        built = FLATS.putIfAbsent(key, b);
                        if (built == null) {
                            built = b;
                            EvteTecOptimization.LOGGER.info("[Structure OMG biolith columns] flat copy of a climate R-tree built: {} nodes, {} depth groups", built.first.length, built.k);
                        }
                    }
                }
                if (built == UNUSABLE) {
                    return null;
                }
                slot = s.next;
                // Evaluates as (next + 1) & 3, so slots are reused round-robin through 0..3.
                s.next = s.next + 1 & 3;
                // write the pending remembered leaves of the evicted tree first
                Flat evicted = s.flats[slot];
                if (evicted != null) {
                    syncSeeds(s, slot, evicted.owner);
                }
                s.flats[slot] = built;
                s.dirty[slot] = false;
                s.lastU[slot] = s.lastP[slot] = null;
                s.cols[slot] = new Col[SLOTS];
            }

            Flat f = s.flats[slot];

            long qT = point.temperature();
            long qH = point.humidity();
            long qC = point.continentalness();
            long qE = point.erosion();
            long qD = point.depth();
            long qW = point.weirdness();

            // column hash over the five parameters other than depth
            long h = qT * 0x9E3779B97F4A7C15L;
            h = (h ^ (h >>> 29) ^ qH) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 31) ^ qC) * 0x94D049BB133111EBL;
            h = (h ^ (h >>> 27) ^ qE) * 0x9E3779B97F4A7C15L;
            h = (h ^ (h >>> 29) ^ qW) * 0xBF58476D1CE4E5B9L;
            // 64 - 10 keeps the top 10 bits, giving 0..1023 to match SLOTS. Colliding points
            // simply replace each other's column.
            int idx = (int) (h >>> (64 - 10));    // top 10 bits

            Col col = s.cols[slot][idx];
            if (col == null) {
                col = new Col();
                s.cols[slot][idx] = col;
            }
            boolean checkNext = false;    // this build is due for a check against Biolith
            // A hit needs all five parameters equal. The hash slot alone does not identify the
            // column.
            if (col.valid && col.kT == qT && col.kH == qH && col.kC == qC && col.kE == qE && col.kW == qW) {
                s.missesInRow = 0;                        // hit
            } else {
                // early on, or after misses in a row, a new point is only remembered and left to
                // Biolith; the column is built when the same point asks again
                boolean deferFirst = s.calls < 64 || s.missesInRow >= 2;
                boolean second = col.pending && col.pT == qT && col.pH == qH && col.pC == qC
                        && col.pE == qE && col.pW == qW;
                if (deferFirst && !second) {
                    col.pT = qT;
                    col.pH = qH;
                    col.pC = qC;
                    col.pE = qE;
                    col.pW = qW;
                    col.pending = true;
                    s.missesInRow++;
                    ONCE.increment();
                    syncSeeds(s, slot, tree);
                    return null;
                }
                s.missesInRow++;
                col.pending = false;
                long[] t = s.t;
                t[0] = qT;
                t[1] = qH;
                t[2] = qC;
                t[3] = qE;
                // The depth entry is left at 0 because dist6 skips it. The offset entry is 0 as in
                // the game's target array, so it matches leaf offset bounds as Node.distance does.
                t[4] = 0;
                t[5] = qW;
                t[6] = 0;
                col.reset(f.k, f.single);
                f.walk(col, t, 0);
                col.kT = qT;
                col.kH = qH;
                col.kC = qC;
                col.kE = qE;
                col.kW = qW;
                col.valid = true;
                COLUMNS_BUILT.increment();
                s.builds += 1;
                if ((s.builds & BUILD_CHECK_MASK) == 0) {
                    checkNext = true;
                }
            }

            CALLS.increment();

            // winner: the group with the lowest b1 + depth gap; it must be unique and untied
            int k = f.k;
            long bestTot = Long.MAX_VALUE;
            int gu = -1;
            boolean tie = false;
            for (int g = 0; g < k; g++) {
                // The total equals the full distance of that group's best leaf, because every leaf
                // of a group shares the same depth interval and so the same depth gap.
                long tot = col.b1[g] + gap2(f, g, qD);
                if (tot < bestTot) {
                    bestTot = tot;
                    gu = g;
                    tie = false;
                } else if (tot == bestTot) {
                    tie = true;
                }
            }
            // Equal totals across groups, or a tie within the winning group, leave the lookup to
            // Biolith. Picking one leaf here could differ from its own tie order.
            if (gu < 0 || tie || col.t1[gu]) {
                TIES.increment();   // no unique winner: left to Biolith
                syncSeeds(s, slot, tree);
                return null;
            }
            int keyU = col.k1[gu];
            // penultimate: the best leaf of another key than the winner's
            long bestP = Long.MAX_VALUE;
            int pLeaf = -1;
            boolean tieP = false;
            for (int g = 0; g < k; g++) {
                long c;
                int leaf;
                boolean t;
                // For each group, the nearest leaf whose key differs from the winner's is taken:
                // b1 when the group's best key already differs, otherwise b2.
                if (col.k1[g] != keyU) {
                    c = col.b1[g]; leaf = col.l1[g]; t = col.t1[g];
                } else if (col.b2[g] != Long.MAX_VALUE) {
                    c = col.b2[g]; leaf = col.l2[g]; t = col.t2[g];
                } else {
                    continue;
                }
                long tot = c + gap2(f, g, qD);
                if (tot < bestP) {
                    bestP = tot;
                    pLeaf = leaf;
                    tieP = t;
                } else if (tot == bestP) {
                    // The t flag from the group also counts, so a tie either between groups or
                    // inside a group makes the penultimate non-unique.
                    tieP = true;
                }
            }
            // Biolith's remembered leaves are written before every null return, so its own search
            // starts from the leaves last answered here.
            if (pLeaf < 0 || tieP) { TIES.increment(); syncSeeds(s, slot, tree); return null; }   // no unique penultimate: left to Biolith
            int uLeaf = col.l1[gu], other = pLeaf;
            Object result;
            // self-test: swapped leaves on the third answer
            if (PLANT && SEQ.incrementAndGet() == 3) {
                result = fittestCtor.invokeExact(f.leaf[other], bestP, f.leaf[uLeaf], bestTot);
            } else {
                result = fittestCtor.invokeExact(f.leaf[uLeaf], bestTot, f.leaf[other], bestP);
            }

            ANSWERS.increment();

            long okN = s.calls += 1;
            if (!announced) {
                announced = true;
                TerrainOpt.announce("biolith climate columns (26.3)");
            }

            // okN counts answers from 1. The first CHECK_FIRST answers, every CHECK_EVERY-th
            // answer after them, and every build due a check are compared.
            if (CHECK_ALL || OmgOpt.terrainVerify || PLANT || checkNext || okN <= CHECK_FIRST || (okN & (CHECK_EVERY - 1)) == 0) {
                // Without a callback, Biolith's search cannot be run from here. The answer waits
                // in PendingVerify, and BYPASS stays set until verifyTree or abortVerify clears
                // it.
                if (treeIn != null && own == null) {
                    // the caller runs Biolith's own search and then calls verifyTree or abortVerify
                    syncSeeds(s, slot, tree);
                    // Set so that the caller's own Biolith search, re-entering core, returns null
                    // at once instead of answering from columns.
                    bypass[0] = true;
                    PendingVerify pv = PENDING_VERIFY.get();
                    pv.result = result;
                    pv.uLeaf = f.leaf[uLeaf];
                    pv.pLeaf = f.leaf[other];
                    pv.slot = slot;
                    pv.s = s;
                    return NEED_VERIFY;
                }

                Object reference;
                bypass[0] = true;
                try {
                    // Biolith's search starts from the same remembered leaves
                    syncSeeds(s, slot, tree);
                    reference = own != null ? own.get() : (Object) originalHandle.invokeExact((Object) point, (Object) list);
                } finally {
                    bypass[0] = false;
                }
                CHECKED.increment();
                // The first difference switches the lookup off for all threads through the
                // volatile flag. Biolith's answer is returned, and the slot's seeds are left as
                // its search set them.
                if (!Objects.equals(reference, result)) {
                    MISMATCHES.increment();
                    off = true;
                    EvteTecOptimization.LOGGER.error("[Structure OMG biolith columns] the column answer DIFFERS from Biolith's own ({} against {}); it is switched OFF for this run", result, reference);
                    s.dirty[slot] = false;
                    return reference;
                }
                s.lastU[slot] = f.leaf[uLeaf];
                s.lastP[slot] = f.leaf[other];
                s.dirty[slot] = false;
            } else {
                // An unchecked answer only marks its leaves dirty. They are written to the tree at
                // the next null return, slot eviction or flush, before Biolith searches again.
                s.lastU[slot] = f.leaf[uLeaf];
                s.lastP[slot] = f.leaf[other];
                s.dirty[slot] = true;
                s.anyDirty = true;
            }
            // With the mask 0x7FFFF, a summary is logged once every 524288 answers.
            if ((okN & 0x7FFFF) == 0) {
                EvteTecOptimization.LOGGER.info("[Structure OMG biolith columns] {} lookups, {} answered from columns ({} built, {} first questions left to Biolith), {} ties/fallbacks, {} compared with Biolith's own, {} differences", CALLS.sum(), ANSWERS.sum(), COLUMNS_BUILT.sum(), ONCE.sum(), TIES.sum(), CHECKED.sum(), MISMATCHES.sum());
            }
            return result;
        } catch (Throwable e) {
            // Any failure switches the lookup off for the run and flushes the pending leaves, so
            // Biolith continues from a consistent state.
            off = true;
            TerrainOpt.failOpen("biolith climate columns", e);
            flushIfDirty();
            return null;
        }
    }

    /** Writes the pending remembered leaves of all slots of this thread to their trees. */
    private static void flushIfDirty() {
        try {
            Tl s = TL.get();
            if (!s.anyDirty) {
                return;
            }
            s.anyDirty = false;
            for (int i = 0; i < 4; i++) {
                Flat fx = s.flats[i];
                // Clears anyDirty first; a slot whose write throws stays dirty but is not retried
                // until another answer sets the flag again.
                if (fx != null && s.dirty[i] && fx.owner != null) {
                    syncSeeds(s, i, fx.owner);
                }
            }
        } catch (Throwable ignored) {}
    }

    public static final LongAdder CALLS = new LongAdder();
    /** Lookups answered from columns. */
    public static final LongAdder ANSWERS = new LongAdder();
    /** Lookups left to Biolith because the winner or penultimate was not unique. */
    public static final LongAdder TIES = new LongAdder();
    public static final LongAdder COLUMNS_BUILT = new LongAdder();
    /** First misses left to Biolith without building a column. */
    public static final LongAdder ONCE = new LongAdder();
    /** Column answers compared with Biolith's own. */
    public static final LongAdder CHECKED = new LongAdder();
    /** Column answers that differed from Biolith's own. */
    public static final LongAdder MISMATCHES = new LongAdder();
}
