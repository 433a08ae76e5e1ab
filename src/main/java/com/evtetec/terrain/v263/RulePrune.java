package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.condition.MaterialCondition;
import net.minecraft.world.level.levelgen.material.condition.NotCondition;
import net.minecraft.world.level.levelgen.material.rule.BandlandsRule;
import net.minecraft.world.level.levelgen.material.rule.BlockRule;
import net.minecraft.world.level.levelgen.material.rule.ConditionRule;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;
import net.minecraft.world.level.levelgen.material.rule.SequenceRule;

/**
 * Surface rule pruning for 26.3: a pruned rule tree is compiled in place of the game's,
 * optionally paired with a deep tree for blocks below every recorded stone_depth check,
 * and compared against the game's own tree on sampled chunks.
 */
public final class RulePrune {

    /** Chunk trees up to this count are always compared against the game's tree. */
    private static final long CHECK_FIRST = 20L;
    /** After that, every chunk tree whose count is a multiple of this is compared. */
    private static final long CHECK_EVERY = 64L;

    private static final boolean PLANT = "rule".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    public static final boolean PLANT_BIOME = "biome".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    private RulePrune() {}

    /** A condition evaluator with a fixed answer. */
    public static final class Const implements ConditionEvaluator {
        /**
         * Shared instances; of() never allocates, so identity can stand for the value.
         */
        public static final Const TRUE = new Const(true), FALSE = new Const(false);
        private final boolean v;
        private Const(boolean v) { this.v = v; }
        public static Const of(boolean v) { return v ? TRUE : FALSE; }
        @Override public boolean test() { return v; }
    }

    /**
     * Chunk trees built with a deep tree, and the block answers given by the deep and by
     * the full tree ({@link DeepSwitch} adds the answers in batches of 65536).
     */
    public static final java.util.concurrent.atomic.LongAdder DEEP_TREES
            = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder DEEP_CALLS
            = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder FULL_CALLS
            = new java.util.concurrent.atomic.LongAdder();

    /**
     * {@code terrain.plant=deep263}: the deep tree thresholds are lowered by 3, so the deep
     * tree answers blocks it must not, and every chunk tree is compared against the game's.
     */
    private static final boolean PLANT_DEEP = "deep263".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    private static final java.util.concurrent.atomic.AtomicLong TOP
            = new java.util.concurrent.atomic.AtomicLong();
    /** Per thread: [0] compile nesting depth, [1] building the game's own tree, [2] building the deep tree. */
    private static final ThreadLocal<int[]> STATE = ThreadLocal.withInitial(() -> new int[3]);
    private static final ThreadLocal<java.util.ArrayList<int[]>> CHECKS
            = ThreadLocal.withInitial(java.util.ArrayList::new);

    /**
     * Records each stone_depth condition of the tree being compiled as
     * {@code {offset, addSurfaceDepth, secondaryRange, ceiling}}; in the deep tree the
     * condition answers false.
     */
    public static ConditionEvaluator stoneDepth(int offset, boolean addSurfaceDepth, int secondaryRange,
                                                boolean ceiling, Supplier<ConditionEvaluator> original) {
        if (!OmgOpt.terrainSurfaceDeep263) return original.get();
        int[] st = STATE.get();
        // While the deep tree is built, every stone_depth test is fixed to false, matching the
        // switch, which only calls the deep tree below all recorded checks.
        if (st[2] == 1) return Const.FALSE;
        // Checks are recorded only inside a pruned compile, never while the game's tree is built,
        // and not once pruning is off or yielding.
        if (st[1] == 0 && st[0] > 0 && !off && !foreign) {
            CHECKS.get().add(new int[]{offset, addSurfaceDepth ? 1 : 0, secondaryRange, ceiling ? 1 : 0});
        }
        return original.get();
    }

    /**
     * Answers from the deep tree where the block lies deeper than every recorded
     * stone_depth check of its column, from the full tree elsewhere.
     */
    private static final class DeepSwitch implements RuleEvaluator {
        private final RuleEvaluator full, deep;
        private final MaterialRuleContext context;
        private final int[][] checks;
        private int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        private int thrFloor, thrCeiling;
        private long deepCalls, fullCalls;

        DeepSwitch(RuleEvaluator full, RuleEvaluator deep, MaterialRuleContext context, int[][] checks) {
            this.full = full;
            this.deep = deep;
            this.context = context;
            this.checks = checks;
        }

        private void thresholds(int x, int z) {
            int floor = Integer.MIN_VALUE, ceiling = Integer.MIN_VALUE;
            for (int[] c : checks) {
                int surface = c[1] != 0 ? context.surfaceDepth() : 0;
                // Mth.map takes the noise from [-1, 1] onto [0, secondaryRange], and the cast
                // drops the fraction, so a range of 0 is skipped instead of being mapped.
                int secondary = c[2] == 0 ? 0 : (int) Mth.map(context.getSurfaceSecondary(), -1.0, 1.0, 0.0, c[2]);
                // Worked number: offset 2, surface depth 3, secondary range 4 with a secondary
                // noise of 0 maps to 2, giving t = 1 + 2 + 3 + 2 = 8.
                int t = 1 + c[0] + surface + secondary;
                if (c[3] != 0) ceiling = Math.max(ceiling, t);
                else floor = Math.max(floor, t);
            }
            if (PLANT_DEEP) {
                // a side without checks stays unbounded
                if (floor != Integer.MIN_VALUE) floor -= 3;
                if (ceiling != Integer.MIN_VALUE) ceiling -= 3;
            }
            thrFloor = floor;
            thrCeiling = ceiling;
            lastX = x;
            lastZ = z;
        }

        @Override public BlockState tryApply(int x, int y, int z) {
            // Thresholds depend only on the column, so they are recomputed only when x or z
            // changes; the starting Integer.MIN_VALUE pair makes sure the first call computes
            // them.
            if (x != lastX || z != lastZ) thresholds(x, z);
            // Deep answers only when the block is strictly below every floor check and every
            // ceiling check; an empty side stays at Integer.MIN_VALUE, so any depth passes it.
            if (context.stoneDepthAbove() > thrFloor && context.stoneDepthBelow() > thrCeiling) {
                // Counts are kept per instance and only pushed into the shared adders every 65536
                // answers, so the totals lag by up to 65535 per evaluator.
                if ((++deepCalls & 0xffffL) == 0L) DEEP_CALLS.add(65536L);
                return deep.tryApply(x, y, z);
            }
            if ((++fullCalls & 0xffffL) == 0L) FULL_CALLS.add(65536L);
            return full.tryApply(x, y, z);
        }
    }

    /** Whether this thread is building the game's own tree. */
    public static boolean vanillaMode() {
        return STATE.get()[1] != 0;
    }

    static int enterVanilla() {
        int[] st = STATE.get();
        int prev = st[1];
        st[1] = 1;
        return prev;
    }

    static void leaveVanilla(int prev) {
        STATE.get()[1] = prev;
    }

    /** Builds the surface rule evaluator for a context: the pruned tree, or the game's when pruning is not active. */
    public static RuleEvaluator compile(MaterialRuleContext context,
                                        java.util.function.Supplier<RuleEvaluator> pruned,
                                        java.util.function.Supplier<RuleEvaluator> original) {
        if (!anyActive() || !chunkContext(context)) return original.get();
        com.evtetec.terrain.TerrainOpt.announce("surface rule pruning (26.3)");
        int[] st = STATE.get();
        boolean top = st[0] == 0;
        st[0]++;
        try {
            return compileInner(context, pruned, original, st, top);
        } finally {
            st[0]--;
        }
    }

    /**
     * Compiles the pruned tree, wraps it in the deep switch when stone_depth checks were
     * recorded, and on sampled chunks in a comparison against the game's tree.
     */
    private static RuleEvaluator compileInner(MaterialRuleContext context,
                                              java.util.function.Supplier<RuleEvaluator> pruned,
                                              java.util.function.Supplier<RuleEvaluator> original,
                                              int[] st, boolean top) {
        RuleEvaluator mine;
        try {
            // Only the outermost compile clears the list, so nested compiles add their checks to
            // the same top-level list.
            if (top) CHECKS.get().clear();
            mine = pruned.get();
        } catch (Throwable t) {
            off = true;
            com.evtetec.terrain.TerrainOpt.failOpen("surface rule pruning", t);
            // The fallback build of the game's tree runs with vanilla mode set, so pruning hooks
            // stay out of it.
            st[1] = 1;
            try { return original.get(); } finally { st[1] = 0; }
        }
        // Nested compiles return the bare tree; wrapping, counting and sampling happen once, at
        // the top level.
        if (!top) return mine;
        long n = TOP.incrementAndGet();
        if (OmgOpt.terrainSurfaceDeep263 && !off && !foreign) {
            java.util.ArrayList<int[]> recorded = CHECKS.get();
            if (!recorded.isEmpty()) {
                int[][] checks = recorded.toArray(new int[0][]);
                // Cleared before the deep build so that build, with its checks fixed to false,
                // cannot add to the list that is being used.
                recorded.clear();
                st[2] = 1;
                try {
                    // The same supplier is called a second time; with st[2] set, its stone_depth
                    // conditions come back as Const.FALSE.
                    RuleEvaluator deep = pruned.get();
                    if (FlatRules.ENABLED && !off && !foreign) {
                        mine = FlatRules.flatten(mine, n);
                        deep = FlatRules.flatten(deep, n);
                    }
                    mine = new DeepSwitch(mine, deep, context, checks);
                    DEEP_TREES.increment();
                    long trees = DEEP_TREES.sum();
                    if (trees == 100 || trees == 1000 || trees % 5000 == 0) {
                        EvteTecOptimization.LOGGER.info(
                                "[Structure OMG surface deep 26.3] {} chunk trees with a deep tree "
                                        + "({} stone_depth conditions in the last one); {} block answers "
                                        + "from the deep tree, {} from the full one so far",
                                trees, checks.length, DEEP_CALLS.sum(), FULL_CALLS.sum());
                    }
                } catch (Throwable t) {
                    // If the deep build fails, mine stays whatever it was at that point, possibly
                    // flattened but not wrapped, and pruning stays on.
                    com.evtetec.terrain.TerrainOpt.failOpen("surface deep tree (26.3)", t);
                } finally {
                    st[2] = 0;
                }
            } else if (FlatRules.ENABLED && !off && !foreign) {
                mine = FlatRules.flatten(mine, n);
            }
        } else if (FlatRules.ENABLED && !off && !foreign) {
            mine = FlatRules.flatten(mine, n);
        }
        boolean newShape = FlatRules.ENABLED && FlatRules.takeCheck();
        // Skips the comparison unless it is one of the first 20 trees, every 64th one, a new flat
        // shape, verify mode, or a plant mode.
        if (!newShape && !OmgOpt.terrainVerify
                && !PLANT && !PLANT_DEEP && n > CHECK_FIRST && n % CHECK_EVERY != 0) return mine;
        st[1] = 1;    // build the game's own tree with pruning off
        RuleEvaluator vanilla;
        try {
            vanilla = original.get();
        } catch (Throwable t) {
            // A failing referee build switches pruning off for the rest of the run, but this tree
            // is still returned unchecked.
            off = true;
            com.evtetec.terrain.TerrainOpt.failOpen("surface rule pruning referee", t);
            return mine;
        } finally {
            st[1] = 0;
        }
        com.evtetec.terrain.TerrainOpt.RULE_COMPARED.increment();
        // In plant mode, only the third top-level tree carries the injected defect.
        return new Compare(mine, vanilla, PLANT && n == 3);
    }

    /**
     * Volatile so that a switch-off made on one worker thread is seen by the others; once set, off
     * and foreign are never cleared here.
     */
    private static volatile boolean off, foreign, yieldAnnounced;
    private static final boolean FOREIGN_SEQUENCE_COMPILER = foreignSequenceCompiler();

    private static boolean foreignSequenceCompiler() {
        try {
            Class.forName("org.codeberg.zenxarch.matcomp.compiler.CompiledMaterialRule",
                    false, RulePrune.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether another mod's sequence compiler is present and {@code terrain.rule_prune_yield}
     * is on; the game's own tree is then used untouched. Logged once.
     */
    public static boolean yielding() {
        if (FOREIGN_SEQUENCE_COMPILER && OmgOpt.terrainRulePruneYield) {
            if (!yieldAnnounced) {
                yieldAnnounced = true;
                EvteTecOptimization.LOGGER.info("[Structure OMG] surface rule pruning and vein skip not applied: another mod (zmatcomp) compiles the surface rule sequence itself (terrain.rule_prune_yield=false overrides)");
            }
            return true;
        }
        return false;
    }

    /** Whether the rule pruning itself may run on this thread. */
    public static boolean condensing() {
        return OmgOpt.terrainRulePrune && !off && !foreign
                && STATE.get()[1] == 0 && !yielding();
    }

    /** Switches pruning off for the run once another mod's rule compiler is met; logged once. */
    public static void yieldToForeign(String evaluatorClass) {
        if (!foreign) {
            foreign = true;
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG] surface rule pruning stays out of the way of another mod's rule compiler ({});"
                            + " the game's own rules are used", evaluatorClass);
        }
    }

    /**
     * Whether the pruning or the vein skip may run: enabled, not switched off, not
     * yielding, and this thread is not building the game's own tree.
     */
    public static boolean anyActive() {
        return (OmgOpt.terrainRulePrune
                || OmgOpt.terrainVeinInert)
                && !off && !foreign && STATE.get()[1] == 0 && !yielding();
    }

    /**
     * Whether the context covers a full 16&times;16 chunk. A failing accessor switches the
     * pruning off.
     */
    public static boolean chunkContext(MaterialRuleContext rules) {
        try {
            net.minecraft.world.level.levelgen.densityfunction.DensityVolume e =
                    ((com.evtetec.terrain.mixin.v263.MaterialRuleContextAccess)
                            (Object) rules).evteTec$expectedVolume();
            // Only full 16 by 16 chunk volumes are pruned; any other context gets the game's tree.
            return e.sizeX() == 16 && e.sizeZ() == 16;
        } catch (Throwable t) {
            off = true;
            com.evtetec.terrain.TerrainOpt.failOpen("surface rule pruning (context accessor)", t);
            return false;
        }
    }

    /** Whether a rule tree is built only from the game's own rule and condition types, at most 40 levels deep. */
    public static boolean plain(MaterialRule r, int d) {
        // Trees deeper than 40 levels count as not plain, which also bounds the recursion.
        if (d > 40) return false;
        if (r instanceof ConditionRule c) {
            return plainCondition(c.ifTrue(), d + 1) && plain(c.thenRun(), d + 1);
        }
        if (r instanceof SequenceRule s) {
            for (MaterialRule m : s.sequence()) if (!plain(m, d + 1)) return false;
            return true;
        }
        // The cast to Object lets the instanceof compile even though the declared type might not
        // allow it.
        if ((Object) r instanceof MaterialRule.HolderHolder h) return plain((MaterialRule) h.holder().value(), d + 1);
        return r instanceof BlockRule || r instanceof BandlandsRule;
    }

    /** Whether a condition is one of the game's own condition types, looking through negations and holders. */
    private static boolean plainCondition(MaterialCondition c, int d) {
        if (d > 40) return false;
        if (c instanceof NotCondition n) return plainCondition(n.target(), d + 1);
        if ((Object) c instanceof MaterialCondition.HolderHolder h) return plainCondition((MaterialCondition) h.holder().value(), d + 1);
        String name = c.getClass().getName();
        // Any condition class in the game's condition package counts as plain, including nested
        // and inner classes.
        return name.startsWith("net.minecraft.world.level.levelgen.material.condition.");
    }

    /** A difference from the game's tree switches the pruning off for the rest of the run. */
    public static void mismatch(String why) {
        com.evtetec.terrain.TerrainOpt.RULE_MISMATCHES.increment();
        off = true;
        EvteTecOptimization.LOGGER.error(
                "TerrainOpt: the pruned surface rule tree differs from the game's own ({}); the pruning is"
                        + " switched OFF for this run, the game's answer is used", why);
    }

    private static final class Compare implements RuleEvaluator {
        private final RuleEvaluator mine, vanilla;
        private boolean plant;
        private volatile boolean failed;
        Compare(RuleEvaluator mine, RuleEvaluator vanilla, boolean plant) {
            this.mine = mine;
            this.vanilla = vanilla;
            this.plant = plant;
        }
        @Override public BlockState tryApply(int x, int y, int z) {
            // The game's tree is always evaluated first, so its answer is there even after a
            // mismatch.
            BlockState b = vanilla.tryApply(x, y, z);
            // After the first mismatch only the game's tree is used, so mismatch is reported once
            // per evaluator.
            if (failed) return b;
            BlockState a = mine.tryApply(x, y, z);
            if (plant && a != null) { a = null; plant = false; }   // one injected defect, then quiet
            // BlockStates are compared by reference, and null (no rule matched) must match null.
            if (a != b) {
                failed = true;
                mismatch("block " + x + " " + y + " " + z + ": " + a + " vs " + b);
            }
            return b;   // the game's answer is always the one returned
        }
    }

    /**
     * Returns FALSE when no condition biome is possible, TRUE when the condition holds for every
     * possible biome, and null when the answer depends on the biome. An empty possible set gives
     * FALSE.
     */
    public static <T> Boolean decideBiome(Iterable<T> condBiomes,
                                                   Predicate<T> condHolds,
                                                   Set<T> possible) {
        boolean never = true;
        for (T b : condBiomes) if (possible.contains(b)) { never = false; break; }
        if (never) return Boolean.FALSE;
        boolean always = true;
        for (T b : possible) if (!condHolds.test(b)) { always = false; break; }
        if (always) return Boolean.TRUE;
        return null;
    }

}
