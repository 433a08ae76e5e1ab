package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.OreTargetTree;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.AllOfRuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.AnyOfRuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockStateMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.HeightMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.NotRuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest;

/**
 * Compiles ore target rule tests into {@link OreTargetTree} nodes and answers them per block state and height.
 *
 * Answers are checked against the game's rule test: in verify mode every answer is flagged for checking; otherwise
 * the first comparisons and then one call in {@code CHECK_EVERY} are. The first difference switches the compiled
 * path off for the rest of the run.
 */
public final class OreTargetCompile {

    private static final String P = "structure_omg_optimization.terrain.";

    /** Off unless set explicitly. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "ore_target_compile");

    /** Flags every answer for comparison with the game's rule test. */
    public static final boolean VERIFY = Boolean.getBoolean(P + "ore_target_compile.verify");
    /** Deliberately skews compiled height tests so that the comparison must report differences. */
    public static final boolean PLANT = VERIFY
            && Boolean.getBoolean(P + "ore_target_compile.plant");

    /**
     * The referee compares the first answers and then one call in a fixed interval; both limits
     * come from RefereeDiet.
     */
    private static final long CHECK_FIRST = RefereeDiet.first(10_000L, 1000L);
    private static final long CHECK_EVERY = RefereeDiet.every(1_024L, 4_096L);

    public static final LongAdder FAST = new LongAdder();
    public static final LongAdder TREES = new LongAdder();
    public static final LongAdder FOREIGN = new LongAdder();
    public static final LongAdder COMPARED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    public static final LongAdder FAILED = new LongAdder();

    /** Answer meaning the game's rule test has to decide. */
    public static final int GAME = -1;

    private static volatile boolean off;
    private static volatile boolean loggedCompare;

    /** Bumped by every invalidation; per thread slots clear themselves when they see a new value. */
    private static final AtomicInteger EPOCH = new AtomicInteger();

    /** Compiled tree per rule test instance, or {@link #NOT_COMPILED}. */
    private static final Map<RuleTest, Object> TREES_BY_RULE = new ConcurrentHashMap<>();

    /** Marks a rule test that cannot be compiled, so compiling is not retried on every call. */
    private static final Object NOT_COMPILED = new Object();

    /**
     * Each field is null when the lookup fails, and compile then declines that rule type instead
     * of throwing.
     */
    private static final Field ANY_RULES = field(AnyOfRuleTest.class, "rules");
    private static final Field ALL_RULES = field(AllOfRuleTest.class, "rules");
    private static final Field NOT_RULE = field(NotRuleTest.class, "rule");
    private static final Field HEIGHT_MIN = field(HeightMatchTest.class, "minInclusive");
    private static final Field HEIGHT_MAX = field(HeightMatchTest.class, "maxInclusive");

    /**
     * The leaf oracle: the vanilla rule test evaluated against the state with a fixed dummy position and no random;
     * only block, block state and tag tests are compiled as leaves.
     */
    private static final OreTargetTree.LeafTest<BlockState> LEAVES = (l, s) -> ((RuleTest) l).test(s, BlockPos.ZERO, null);

    /**
     * Per thread direct mapped cache of (rule, state) to the evaluated height set, plus the referee's call counter
     * and forced check state.
     */
    private static final class Slots {
        final Object[] tree = new Object[64];
        final BlockState[] state = new BlockState[64];
        final int[][] set = new int[64][];
        /**
         * Starting at -1 means the first answer on a thread always clears its slots against the
         * current epoch.
         */
        int epoch = -1;
        long calls;
        int forceCheckLeft;
        boolean skipNextCount;
    }

    private static final ThreadLocal<Slots> SLOTS = ThreadLocal.withInitial(Slots::new);

    /** Bit 1 of an answer: compare it with the game's rule test. Bit 0 is the match itself. */
    public static final int CHECK = 2;

    private static volatile boolean firstDone;

    private OreTargetCompile() {}

    /** Resets the forced check and count skipping state at the start of a fast iterator call. */
    static void beginFastIterator() {
        Slots s = SLOTS.get();
        // A new call starts with nothing forced and nothing skipped, whatever the previous call on
        // this thread left.
        s.forceCheckLeft = 0;
        s.skipNextCount = false;
    }

    /** Flags the next {@code n} answers of this thread for checking. */
    static void armNextChecks(int n) {
        if (n > 0) {
            Slots s = SLOTS.get();
            s.forceCheckLeft = n;
            // A forced walk overrides a pending skip so that the forced answers and the skip do
            // not both apply.
            s.skipNextCount = false;
        }
    }

    /** Leaves the next answer of this thread out of the call count. */
    static void skipNextCount() {
        SLOTS.get().skipNextCount = true;
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null; // the compiler then declines the rule type
        }
    }

    /** Drops every compiled tree and makes the per thread slots clear themselves. */
    public static void invalidate() {
        TREES_BY_RULE.clear();
        // Slots are not cleared here; each thread notices the new epoch on its next answer and
        // clears its own.
        EPOCH.incrementAndGet();
    }

    static int epoch() {
        return EPOCH.get();
    }

    static boolean isOff() {
        return off;
    }

    /** Whether the current answer should be compared with the game's rule test. */
    private static boolean checkNow(Slots s) {
        if (VERIFY) {
            return true;
        }
        // Once COMPARED reaches CHECK_FIRST the flag stays set, so the shared sum is no longer
        // read on every call.
        if (!firstDone) {
            if (COMPARED.sum() < CHECK_FIRST) {
                return true;
            }
            firstDone = true;
        }
        // With calls counted only on unforced, unskipped answers, every CHECK_EVERY-th counted
        // call is checked.
        return s.calls % CHECK_EVERY == 0;
    }

    /**
     * Compiled answer for the given test and state at height {@code y}: {@link #GAME} when it cannot answer (switched
     * off, test not compilable), otherwise bit 0 for a match and {@link #CHECK} when the answer is to be compared.
     */
    public static int answer(RuleTest tree, BlockState state, int y) {
        if (off) {
            return GAME;
        }
        try {
            Slots s = SLOTS.get();
            int epoch = EPOCH.get();
            if (s.epoch != epoch) {
                Arrays.fill(s.tree, null);  // drop the identity strong references
                Arrays.fill(s.state, null);
                Arrays.fill(s.set, null);
                s.epoch = epoch;
            }
            // Mixing both identity hashes picks one of 64 slots; a hit still requires both
            // references to be identical, so a collision only costs an evaluation.
            int idx = (System.identityHashCode(tree) * 31 + System.identityHashCode(state)) & 0x3F;
            int[] set;
            if (s.tree[idx] == tree && s.state[idx] == state) {
                set = s.set[idx];
            } else {
                Object compiled = TREES_BY_RULE.get(tree);
                // A race can compile the same rule on several threads; putIfAbsent keeps one
                // result and every thread uses it.
                if (compiled == null) { // at most once per rule test instance
                    OreTargetTree.Node root = compile(tree, 0);
                    compiled = root == null ? NOT_COMPILED : root;
                    Object seen = TREES_BY_RULE.putIfAbsent(tree, compiled);
                    if (seen != null) {
                        compiled = seen;
                    } else {
                        (root == null ? FOREIGN : TREES).increment(); // count the race winner's verdict only
                    }
                }
                if (compiled == NOT_COMPILED) {
                    return GAME;
                }
                // The evaluated set depends only on the rule and the state, so one set answers
                // every height for that pair.
                set = OreTargetTree.evaluate((OreTargetTree.Node) compiled, state, LEAVES);
                s.tree[idx] = tree;
                s.state[idx] = state;
                s.set[idx] = set;
            }
            // forced checks and skipped calls stay out of the call count that drives the check cadence
            boolean forced = s.forceCheckLeft > 0;
            if (forced) {
                s.forceCheckLeft--;
            } else if (s.skipNextCount) {
                s.skipNextCount = false;
            } else {
                // FAST grows in steps of 1024 per thread, so the report shows an approximate lower
                // figure.
                if (((s.calls += 1) & 1023L) == 0) {
                    FAST.add(1024);
                }
            }
            int ans = OreTargetTree.contains(set, y) ? 1 : 0;
            return forced || checkNow(s) ? ans | CHECK : ans;
        } catch (Throwable t) {
            FAILED.increment();
            off = true;
            EvteTecOptimization.LOGGER.warn("[Structure OMG ore targets] switched off after an error; the game's rule test answers from now on", t);
            return GAME;
        }
    }

    /** Compares the compiled answer with the game's; the first difference switches the compiled path off. */
    public static void compare(boolean fast, boolean game, BlockState state, int y) {
        COMPARED.increment();
        if (fast != game) {
            MISMATCHES.increment();
            // The check before setting off keeps the error logged once, though racing threads may
            // both pass it.
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG ore targets] the compiled ore target DIFFERS from the game's rule test for {} at y {} ({} against {}){}; switched OFF for this run",
                        state, y, fast, game, PLANT ? " (planted error ON, a difference is expected)" : "");
            }
        }
        // The summary is logged once, when the comparison count first reaches CHECK_FIRST.
        if (!loggedCompare && COMPARED.sum() >= CHECK_FIRST) {
            loggedCompare = true;
            EvteTecOptimization.LOGGER.info(report());
        }
    }

    /**
     * Compiles the test into a tree, or null when any part of it is not one of the supported rule types. Block,
     * block state and tag tests become leaves answered by the game's test.
     */
    static OreTargetTree.Node compile(RuleTest rule, int depth) throws IllegalAccessException {
        // The depth limit bounds recursion on deeply nested or cyclic rule graphs; beyond 64 the
        // game decides.
        if (rule == null || depth > 64) return null;
        Class<?> c = rule.getClass();
        if (c == TagMatchTest.class || c == BlockMatchTest.class || c == BlockStateMatchTest.class) {
            return new OreTargetTree.Leaf(rule);
        }
        if (c == HeightMatchTest.class && HEIGHT_MIN != null && HEIGHT_MAX != null) {
            // the plant shifts the lower bound by one so that the comparison has a difference to find
            int min = HEIGHT_MIN.getInt(rule);
            int max = HEIGHT_MAX.getInt(rule);
            // The guard keeps min + 1 from overflowing when the lower bound is already
            // Integer.MAX_VALUE.
            return new OreTargetTree.Height(PLANT && min < Integer.MAX_VALUE ? min + 1 : min, max);
        }
        if (c == NotRuleTest.class && NOT_RULE != null) {
            OreTargetTree.Node inner = compile((RuleTest) NOT_RULE.get(rule), depth + 1);
            return inner == null ? null : new OreTargetTree.Not(inner);
        }
        if ((c == AnyOfRuleTest.class && ANY_RULES != null) || (c == AllOfRuleTest.class && ALL_RULES != null)) {
            List<?> list = (List<?>) (c == AnyOfRuleTest.class ? ANY_RULES : ALL_RULES).get(rule);
            OreTargetTree.Node[] children = new OreTargetTree.Node[list.size()];
            for (int i = 0; i < children.length; i++) {
                // A list element that is not a RuleTest is treated like an unsupported child and
                // declines the whole rule.
                children[i] = list.get(i) instanceof RuleTest r ? compile(r, depth + 1) : null;
                if (children[i] == null) return null; // one child the compiler declines: defer to the game
            }
            return c == AnyOfRuleTest.class ? new OreTargetTree.Any(children) : new OreTargetTree.All(children);
        }
        return null;
    }

    public static String report() {
        String s = "[Structure OMG ore targets] trees compiled " + TREES.sum()
                + ", left to the game " + FOREIGN.sum()
                + ", answers from the compiled sets ~" + FAST.sum()
                + ", errors " + FAILED.sum()
                + "; referee: " + COMPARED.sum() + " compared, " + MISMATCHES.sum() + " differences";
        return PLANT ? s + " (planted error ON, differences expected)" : s;
    }
}
