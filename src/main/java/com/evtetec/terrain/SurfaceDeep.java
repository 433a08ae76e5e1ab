package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Rewrites the surface rule tree built by the game: tests on the two constant conditions are
 * folded away, inert children are cut from sequences, and where stone-depth checks were seen a
 * second "deep" tree is built in which every stone-depth check answers false. A {@link Switch}
 * picks the deep tree for the blocks where all those checks would fail anyway.
 *
 * <p>A referee compares some of the trees block by block against the game's own tree and
 * switches the pass off for good on the first difference.
 * Enabled with {@code -Dstructure_omg_optimization.terrain.surface_deep=true}.</p>
 */
public final class SurfaceDeep extends SurfaceRules {

    private static final String P = "structure_omg_optimization.terrain.";

    /** Off by default; {@code -D...surface_deep=true} switches the rule tree pass on. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "surface_deep");
    /** Referee on every rule tree, for test runs. */
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "surface_deep.check_all");
    /**
     * Plants a deliberate wrong answer on the 5000th refereed block, so a test run can
     * watch the referee catch it and log the error line. Does nothing without the flag.
     */
    private static final boolean PLANT = "deep262".equals(System.getProperty(P + "plant"));

    /** How many rule trees the referee checks: the first ones, then every n-th. */
    private static final long CHECK_FIRST = RefereeDiet.first(20L, 4L);
    private static final long CHECK_EVERY = RefereeDiet.every(64L, 512L);

    private static final String RULES = "net.minecraft.world.level.levelgen.SurfaceRules$";

    /** A rule that never answers; dead branches fold into this. */
    public static final SurfaceRule INERT = (x, y, z) -> null;

    /** [0] creation depth, [1] mode: 0 nothing, 1 vanilla truth during the referee, 2 deep tree is seeding. */
    private static final ThreadLocal<int[]> STATE = ThreadLocal.withInitial(() -> new int[2]);
    /** Stone-depth checks seen while building the current tree: offset, add, range, ceiling. */
    private static final ThreadLocal<ArrayList<int[]>> CHECKS = ThreadLocal.withInitial(ArrayList::new);

    /** The two constant condition instances, learned from the conditions being built. */
    private static volatile Object falseConst, trueConst;
    private static volatile boolean off;

    // --- the reflection of the rule types ---
    private static final boolean READY;
    private static final Class<?> TEST_RULE, SEQUENCE_RULE, NOT_CONDITION;
    private static final MethodHandle TEST_CONDITION, TEST_FOLLOWUP, SEQUENCE_RULES, NOT_TARGET, CONDITION_TEST;

    static {
        boolean ok = false;
        Class<?> test = null, seq = null, not = null;
        MethodHandle tc = null, tf = null, sr = null, nt = null, ct = null;
        try {
            ClassLoader cl = SurfaceRules.class.getClassLoader();
            test = Class.forName(RULES + "TestRule", false, cl);
            seq = Class.forName(RULES + "SequenceRule", false, cl);
            not = Class.forName(RULES + "NotCondition", false, cl);
            Class<?> cond = Class.forName(RULES + "Condition", false, cl);
            MethodHandles.Lookup l = MethodHandles.lookup();
            tc = handle(l, test, "condition");
            tf = handle(l, test, "followup");
            sr = handle(l, seq, "rules");
            nt = handle(l, not, "target");
            // Condition is an interface, the handle accepts the implementations directly.
            Method m = cond.getMethod("test");
            m.setAccessible(true);
            ct = l.unreflect(m).asType(MethodType.methodType(boolean.class, Object.class));
            ok = true;
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG surface deep] not available on this game version: {}", t.toString());
        }
        READY = ok;
        TEST_RULE = test;
        SEQUENCE_RULE = seq;
        NOT_CONDITION = not;
        TEST_CONDITION = tc;
        TEST_FOLLOWUP = tf;
        SEQUENCE_RULES = sr;
        NOT_TARGET = nt;
        CONDITION_TEST = ct;
    }

    private SurfaceDeep() {
    }

    private static MethodHandle handle(MethodHandles.Lookup l, Class<?> c, String accessor)
            throws ReflectiveOperationException {
        Method m = c.getDeclaredMethod(accessor);
        m.setAccessible(true);
        return l.unreflect(m).asType(MethodType.methodType(Object.class, Object.class));
    }

    // =====================================================================
    // noticing the two boolean return constants
    // =====================================================================

    /**
     * Called right after a condition was built. Learns the two constant instances from
     * hidden-class conditions and answers every {@code NOT(constant)} with the other one.
     */
    public static Object afterCondition(Object ret) {
        // Mode 1 and 2 rebuild trees, so learning or folding constants there would feed the
        // referee's vanilla tree or the deep tree with rewritten conditions.
        if (!ENABLED || !READY || off || ret == null || STATE.get()[1] != 0) return ret;
        try {
            Class<?> c = ret.getClass();
            // Only hidden-class conditions are taken to be constants. Which instance counts as
            // false or true is decided by one test call, so such a condition must not depend on
            // the block position.
            if (c.isHidden()) {            // a lambda condition: test it once and remember its answer
                if (ret == falseConst || ret == trueConst) return ret;
                if ((boolean) CONDITION_TEST.invokeExact(ret)) trueConst = ret;
                else falseConst = ret;
                return ret;
            }
            if (c != NOT_CONDITION) return ret;
            Object target = (Object) NOT_TARGET.invokeExact(ret);
            Object f = falseConst, t = trueConst;
            // NOT(false) becomes the true instance and NOT(true) the false one, but only once both
            // constants are known. Before that, the NOT node is kept.
            if (target == f && t != null) { FOLDED_NOT.increment(); return t; }
            if (target == t && f != null) { FOLDED_NOT.increment(); return f; }
            return ret;
        } catch (Throwable t) {
            fail(t);
            return ret;
        }
    }

    // =====================================================================
    // collecting the checks and building the switch
    // =====================================================================

    /** Called when a rule tree starts being built. */
    public static void enter() {
        if (!ENABLED || !READY) return;
        int[] st = STATE.get();
        // The check list is cleared only at the outermost build in normal mode. Nested builds and
        // rebuilds share the list of the outer tree.
        if (st[0] == 0 && st[1] == 0) CHECKS.get().clear();
        // Past 256 the depth stops counting up while leave still counts down, so deeper nesting
        // would end the outer build early.
        if (st[0] < 256) st[0]++;   // depth capped at 256
    }

    /**
     * Called after a stone-depth condition was built. Records the check on a normal build;
     * while the deep tree is being built it answers the constant false condition instead.
     */
    public static Object afterStoneDepth(int offset, boolean add, int range, boolean ceiling, Object ret) {
        if (!ENABLED || !READY || off) return ret;
        int[] st = STATE.get();
        // While the deep tree is built, every stone-depth test becomes the constant false, so fold
        // drops that test and the Switch only takes this tree where all recorded checks are false
        // anyway.
        if (st[1] == 2) return falseConst != null ? falseConst : ret; // seeding press: the test folds away
        if (st[1] == 0) {
            ArrayList<int[]> list = CHECKS.get();
            for (int[] c : list) {
                // Duplicate checks are dropped, so each distinct (offset, add, range, ceiling)
                // appears once in the Switch.
                if (c[0] == offset && c[1] == (add ? 1 : 0) && c[2] == range && c[3] == (ceiling ? 1 : 0)) return ret;
            }
            list.add(new int[]{offset, add ? 1 : 0, range, ceiling ? 1 : 0});
        }
        return ret;
    }

    /**
     * Called after a rule tree was built. {@code source} builds the tree again from
     * {@code ctx}; it is used for the deep tree and for the referee's vanilla tree.
     */
    public static Object leave(Object source, Object ctx, Object ret) {
        if (!ENABLED || !READY) return ret;
        int[] st = STATE.get();
        if (st[0] > 0) st[0]--;
        // Mode 1 is the referee's rebuild. It must stay exactly the game's tree, so it returns
        // untouched, without folding.
        if (off || st[1] == 1 || !(ret instanceof SurfaceRule built)) return ret;

        SurfaceRule node = fold(built);
        // Only the outermost build in mode 0 gets a Switch, a compile and the referee. Nested and
        // seeding builds return just the folded node.
        if (st[1] != 0 || st[0] != 0) return node; // seeding press or a context inside this one

        // The sum and the increment are separate steps, so two threads can get the same n. The
        // number only picks which trees are refereed and when the log is written.
        long n = TREES.sum() + 1;
        TREES.increment();

        SurfaceRule result = node;
        try {
            ArrayList<int[]> checks = CHECKS.get();
            if (falseConst != null && !checks.isEmpty() && ctx instanceof SurfaceContextView view) {
                // Build the deep tree by running the source again while every
                // stone-depth condition answers the constant false condition,
                // so those tests fold away.
                st[1] = 2;
                SurfaceRule deep;
                try {
                    deep = (SurfaceRule) ((Function<Object, ?>) source).apply(ctx);
                } finally {
                    st[1] = 0;
                }
                SurfaceCompile.offer(view.evteTec$lookup());
                // both the full fall-back tree and the deep tree go through the compiler
                result = new Switch(SurfaceCompile.compile(node), SurfaceCompile.compile(deep), view, checks.toArray(new int[0][]));
                DEEP_TREES.increment();
            } else {
                NO_DEEP.increment();
                if (NO_DEEP.sum() <= 3) {
                    EvteTecOptimization.LOGGER.info(
                            "[Structure OMG surface deep] no deep tree for this rule tree: "
                                    + "constant false condition learned {}, stone_depth checks seen {}, context type {}",
                            falseConst != null, checks.size(), ctx == null ? "null" : ctx.getClass().getName());
                }
                // Without a switch the tree still goes through the compiler.
                if (ctx instanceof SurfaceContextView plainView) SurfaceCompile.offer(plainView.evteTec$lookup());
                result = SurfaceCompile.compile(node);
            }
        } catch (Throwable t) {
            // This catch also covers failures inside the compiler, so the mode is reset here too.
            st[1] = 0;
            fail(t);
            return node; // constants already removed, fold is semantically safe
        }

        // The referee wraps the compiled result and always returns the vanilla answer, so a
        // refereed tree gains no speed but also cannot output a different block.
        if (CHECK_ALL || n <= CHECK_FIRST || n % CHECK_EVERY == 0) {
            st[1] = 1;
            SurfaceRule vanilla;
            try {
                vanilla = (SurfaceRule) ((Function<Object, ?>) source).apply(ctx);
            } catch (Throwable t) {
                st[1] = 0;
                fail(t); // no referee for this tree
                return result;
            }
            st[1] = 0;
            REFEREED.increment();
            result = new Ref(result, vanilla);
        }

        // Statistics are logged once every 256 trees.
        if ((n & 0xFF) == 0) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG surface deep] {} rule trees compiled: {} with a deep tree, {} without; "
                            + "constants folded: {} false tests dropped, {} true unwrapped, {} over an inert rule, "
                            + "{} not(constant), {} sequences shortened ({} children dropped), {} real tests kept; "
                            + "referee: {} trees, {} blocks compared ({} through the deep tree), {} differences",
                    n, DEEP_TREES.sum(), NO_DEEP.sum(), FOLDED_FALSE.sum(), FOLDED_TRUE.sum(), FOLDED_INERT.sum(),
                    FOLDED_NOT.sum(), SEQUENCES_CUT.sum(), CHILDREN_DROPPED.sum(), TESTS_KEPT.sum(),
                    REFEREED.sum(), BLOCKS_COMPARED.sum(), DEEP_COMPARED.sum(), MISMATCHES.sum());
        }
        return result;
    }

    public static final LongAdder TREES = new LongAdder();
    public static final LongAdder FOLDED_FALSE = new LongAdder();
    public static final LongAdder FOLDED_TRUE = new LongAdder();
    public static final LongAdder FOLDED_INERT = new LongAdder();
    public static final LongAdder FOLDED_NOT = new LongAdder();
    public static final LongAdder SEQUENCES_CUT = new LongAdder();
    public static final LongAdder CHILDREN_DROPPED = new LongAdder();
    public static final LongAdder TESTS_KEPT = new LongAdder();
    public static final LongAdder REFEREED = new LongAdder();
    public static final LongAdder BLOCKS_COMPARED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    public static final LongAdder DEEP_TREES = new LongAdder();
    public static final LongAdder NO_DEEP = new LongAdder();
    public static final LongAdder DEEP_COMPARED = new LongAdder();

    private static SurfaceRule fold(SurfaceRule node) {
        try {
            Class<?> c = node.getClass();
            if (c == TEST_RULE) {
                Object cond = (Object) TEST_CONDITION.invokeExact((Object) node);
                SurfaceRule follow = (SurfaceRule) (Object) TEST_FOLLOWUP.invokeExact((Object) node);
                // Conditions are compared by identity with the learned instances; an equal but
                // different object is kept as a real test.
                if (cond == falseConst) { FOLDED_FALSE.increment(); return INERT; }
                if (cond == trueConst) { FOLDED_TRUE.increment(); return follow; }
                // A test whose followup never answers cannot answer either, whatever the condition
                // says.
                if (follow == INERT) { FOLDED_INERT.increment(); return INERT; }
                TESTS_KEPT.increment();
                return node;
            }
            if (c != SEQUENCE_RULE) return node;

            List<?> rules = (List<?>) (Object) SEQUENCE_RULES.invokeExact((Object) node);
            int n = rules.size();
            SurfaceRule[] keep = null;
            int k = 0;
            for (int i = 0; i < n; i++) {
                Object r = rules.get(i);
                // Only the exact INERT instance counts as inert. The keep array is created lazily
                // at the first inert child, so a sequence without one is returned unchanged and no
                // copy is made.
                if (r == INERT) {
                    if (keep == null) {
                        keep = new SurfaceRule[n];
                        for (int j = 0; j < i; j++) keep[j] = (SurfaceRule) rules.get(j);
                        k = i;
                    }
                } else if (keep != null) {
                    keep[k++] = (SurfaceRule) r;
                }
            }
            if (keep == null) return node; // nothing to cut
            SEQUENCES_CUT.increment();
            CHILDREN_DROPPED.add(n - k);
            // All children inert gives INERT, one survivor replaces the sequence itself, and a
            // sequence of one returns the same answer as its child.
            if (k == 0) return INERT;
            if (k == 1) return keep[0];
            return new PrunedSequence(Arrays.copyOf(keep, k));
        } catch (Throwable t) {
            fail(t);
            return node;
        }
    }

    private static void fail(Throwable t) {
        // Off is a volatile flag that is only ever set, never cleared, so every hook returns the
        // game's result from then on for the rest of the run.
        off = true;
        EvteTecOptimization.LOGGER.warn(
                "[Structure OMG surface deep] failed, the game's own rule tree is used from now on: {}", t.toString());
    }

    /**
     * A sequence without inert rules: same first-non-null loop as the game rule,
     * minus the children that never answer.
     */
    static final class PrunedSequence implements SurfaceRule {
        private final SurfaceRule[] rules;

        PrunedSequence(SurfaceRule[] rules) {
            this.rules = rules;
        }

        SurfaceRule[] rulesArray() {
            return rules;
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            for (SurfaceRule r : rules) {
                BlockState s = r.tryApply(x, y, z);
                if (s != null) return s;
            }
            return null;
        }
    }

    /**
     * Chooses between the full tree and the deep tree. The thresholds of the recorded
     * stone-depth checks depend only on the current column, so they are recomputed
     * only when the context's column stamp changes.
     */
    private static final class Switch implements SurfaceRule {
        private final SurfaceRule full, deep;
        private final SurfaceContextView view;
        private final int[] offset;
        private final boolean[] add;
        private final int[] range;
        private final boolean[] ceiling;
        private final boolean needSecondary;

        private long stamp = Long.MIN_VALUE;
        private int thrFloor = Integer.MIN_VALUE, thrCeiling = Integer.MIN_VALUE;

        /** Which tree the last call followed, read by the referee for the statistic. */
        boolean lastDeep;

        Switch(SurfaceRule full, SurfaceRule deep, SurfaceContextView view, int[][] checks) {
            this.full = full;
            this.deep = deep;
            this.view = view;
            int n = checks.length;
            offset = new int[n];
            add = new boolean[n];
            range = new int[n];
            ceiling = new boolean[n];
            boolean sec = false;
            for (int i = 0; i < n; i++) {
                offset[i] = checks[i][0];
                add[i] = checks[i][1] != 0;
                range[i] = checks[i][2];
                ceiling[i] = checks[i][3] != 0;
                // The secondary noise is read only when some check has a nonzero range.
                sec |= checks[i][2] != 0;
            }
            needSecondary = sec;
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            SurfaceContextView v = view;
            long s = v.evteTec$lastUpdateXZ();
            // The thresholds are cached per column stamp, so one Switch must only be used with the
            // context it was built with, and on one thread at a time: the fields are not
            // synchronized.
            if (s != stamp) {
                int sd = v.evteTec$surfaceDepth();
                double sec = needSecondary ? v.evteTec$surfaceSecondary() : 0.0;
                int tf = Integer.MIN_VALUE, tc = Integer.MIN_VALUE;
                for (int i = 0; i < offset.length; i++) {
                    // secondary depth mapped from [-1, 1] onto [0, range]
                    int secondary = range[i] == 0 ? 0 : (int) Mth.map(sec, -1.0, 1.0, 0.0, range[i]);
                    // Threshold per check is 1 + offset, plus the surface depth when add is set,
                    // plus the mapped secondary depth; with offset 2, add set, surface depth 3 and
                    // secondary 1 the check holds up to stone depth 7.
                    int thr = 1 + offset[i] + (add[i] ? sd : 0) + secondary;
                    if (ceiling[i]) tc = Math.max(tc, thr);
                    else tf = Math.max(tf, thr);
                }
                thrFloor = tf;
                thrCeiling = tc;
                stamp = s;
            }
            // Deep only where every recorded stone-depth check would answer false.
            if (v.evteTec$stoneDepthAbove() > thrFloor && v.evteTec$stoneDepthBelow() > thrCeiling) {
                lastDeep = true;
                return deep.tryApply(x, y, z);
            }
            lastDeep = false;
            return full.tryApply(x, y, z);
        }
    }

    /** The referee: runs both trees, returns the game's answer and switches the pass off on a difference. */
    private static final class Ref implements SurfaceRule {
        private final SurfaceRule pruned, vanilla;

        Ref(SurfaceRule pruned, SurfaceRule vanilla) {
            this.pruned = pruned;
            this.vanilla = vanilla;
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            // Answers are compared by identity, which relies on block states being shared
            // instances.
            BlockState v = vanilla.tryApply(x, y, z);
            BlockState p = pruned.tryApply(x, y, z);
            BLOCKS_COMPARED.increment();
            if (pruned instanceof Switch sw && sw.lastDeep) DEEP_COMPARED.increment();
            if (PLANT && PLANT_CALLS.incrementAndGet() == 5000) {
                // deliberately wrong answer for the planted test
                p = v == Blocks.BEDROCK.defaultBlockState() ? Blocks.STONE.defaultBlockState() : Blocks.BEDROCK.defaultBlockState();
            }
            if (p != v) {
                MISMATCHES.increment();
                // Setting off stops new trees from being rewritten. Switches and compiled trees
                // already handed out keep running.
                off = true; // stop for good
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG surface deep] the deep switch answered {} where the game's tree answers {} at {} {} {}: "
                                + "the surface deep tree is switched OFF for this run",
                        p, v, x, y, z);
            }
            return v;
        }
    }

    private static final AtomicLong PLANT_CALLS = new AtomicLong();
}
