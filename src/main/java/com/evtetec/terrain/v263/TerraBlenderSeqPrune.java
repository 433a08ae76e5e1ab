package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.rule.ConditionRule;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;
import net.minecraft.world.level.levelgen.material.rule.SequenceRule;

/**
 * Opt-in pruning of multi-child {@link SequenceRule}s in the TerraBlender surface tree.
 * Each child is compiled through the caller's compiler; children that compile to
 * {@link VeinRuleSupport#INERT} are dropped and nested {@link FlatRules.Seq} or
 * {@link Seq} results are spliced into the enclosing list. Outermost sequences may be
 * further compacted by {@link FlatRules} and are, on a sampling schedule, wrapped in a
 * checker that compares their answers with the game's own compiled tree; any mismatch
 * or failure switches the pass off for the rest of the run.
 * Enabled with {@code -Dstructure_omg_optimization.terrain.tb_seq_prune=true}.
 */
public final class TerraBlenderSeqPrune {

    /** Master switch: default off. */
    private static final boolean ENABLED =
            Boolean.getBoolean("structure_omg_optimization.terrain.tb_seq_prune");

    /** Test seam: with {@code plant=tb_seq_prune} the pass deliberately answers wrongly so the checker must catch it. */
    private static final boolean PLANT =
        "tb_seq_prune".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    /** The first outermost sequences are always checked, after that every {@code CHECK_EVERY}-th one. */
    private static final long CHECK_CHUNKS = 40L;
    private static final long CHECK_EVERY = 64L;
    /** Answers compared per checked tree. */
    private static final long CHECK_ANSWERS = 20000L;

    public static final LongAdder SEQUENCES = new LongAdder();
    public static final LongAdder CHILDREN = new LongAdder();
    public static final LongAdder INERT_DROPPED = new LongAdder();
    public static final LongAdder FLATTENED = new LongAdder();
    /** Outermost sequences cleaned and compiled. */
    public static final LongAdder OUTERMOST = new LongAdder();
    /** Sample checks against the game's unpruned tree. */
    public static final LongAdder CHECKED_TREES = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    private static final AtomicLong SEQ = new AtomicLong();

    private TerraBlenderSeqPrune() {
    }

    /** Plain sequence evaluator: the first non-null answer of its rules wins. */
    public static final class Seq implements RuleEvaluator {
        final RuleEvaluator[] rules;

        Seq(RuleEvaluator[] rules) {
            this.rules = rules;
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            for (RuleEvaluator rule : rules) {
                BlockState state = rule.tryApply(x, y, z);
                if (state != null) {
                    return state;
                }
            }
            return null;
        }
    }

    /** Nesting depth of compile calls on this thread: only depth 0 is the outermost sequence. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    /** Set while the game's original compiler runs for a check, so nested calls compile as vanilla. */
    private static final ThreadLocal<boolean[]> BYPASS = ThreadLocal.withInitial(() -> new boolean[1]);
    /**
     * Volatile so a switch-off on one thread is seen by Compare and compile on all others.
     */
    private static volatile boolean off;

    /** Answers with both evaluators for the first answers and switches the pass off on any
        disagreement, returning the game's answer from then on. */
    private static final class Compare implements RuleEvaluator {
        private final RuleEvaluator mine;
        private final RuleEvaluator game;
        /**
         * Not synchronized: the countdown is approximate if one evaluator is called from several
         * threads.
         */
        private int left = (int) CHECK_ANSWERS;

        Compare(RuleEvaluator mine, RuleEvaluator game) {
            this.mine = mine;
            this.game = game;
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            // Once the answer budget is spent or the pass is off, only one evaluator runs; after
            // off, every Compare answers the game's way.
            if (off || left <= 0) {
                return off ? game.tryApply(x, y, z) : mine.tryApply(x, y, z);
            }
            left--;
            BlockState a = mine.tryApply(x, y, z);
            BlockState b = game.tryApply(x, y, z);
            // States are compared by reference, which relies on block states being shared
            // instances.
            if (a != b) {
                MISMATCHES.increment();
                if (!off) {
                    off = true;
                    EvteTecOptimization.LOGGER.error(
                            "[Structure OMG tb seq prune] switched OFF for this run: at {} {} {} the pruned "
                                    + "TerraBlender tree answers {}, the game's {}", x, y, z, a, b);
                }
                return b;
            }
            return a;
        }
    }

    /** Compiles a multi-child sequence with inert children pruned, or hands the rule to the
        game's compiler when the pass does not apply. */
    public static RuleEvaluator compile(MaterialRule rule,
                                        MaterialRuleContext context,
                                        Map<MaterialRule, RuleEvaluator> compiled,
                                        Function<MaterialRule, RuleEvaluator> self,
                                        Supplier<RuleEvaluator> original) {
        // A key already present means this rule is being compiled higher up the stack (a cycle),
        // so the game's compiler takes it instead of recursing forever.
        if (!ENABLED || off || BYPASS.get()[0]
                || !(rule instanceof SequenceRule seq) || seq.sequence().size() < 2
                || compiled.containsKey(rule)) {
            // Not a prunable sequence, or already being compiled higher up the stack:
            // the game's compiler handles it.
            return original.get();
        }
        int[] depth = DEPTH.get();
        boolean outermost = depth[0] == 0;
        depth[0]++;
        try {
            // Mark this rule as in progress while its children compile.
            compiled.put(rule, null);

            RuleEvaluator mine;
            // The tree-backed path is taken only after isAcyclic proves the whole subtree finite
            // and bound, since seq.compile recurses through every child.
            if (outermost && RulePrune.yielding() && context != null
                    && isAcyclic(seq, new IdentityHashMap<>())) {
                // Acyclic tree: let the sequence compile itself the game's way.
                SEQUENCES.increment();
                mine = seq.compile(context);
                if (PLANT) {
                    // Test seam: a deliberately wrong evaluator for the checker to catch.
                    mine = VeinRuleSupport.INERT;
                }
            } else {
                // Compile each child, dropping inert ones and splicing nested sequences in.
                List<MaterialRule> children = seq.sequence();
                ArrayList<RuleEvaluator> kept = new ArrayList<>(children.size());
                SEQUENCES.increment();
                for (MaterialRule child : children) {
                    CHILDREN.increment();
                    RuleEvaluator e = self.apply(child);
                    // INERT is compared by identity, so only that shared instance is dropped,
                    // never another evaluator that happens to answer null.
                    if (e == VeinRuleSupport.INERT) {
                        INERT_DROPPED.increment();
                    } else if (e instanceof FlatRules.Seq flatSeq) {
                        FLATTENED.increment();
                        for (RuleEvaluator r : flatSeq.rules) {
                            kept.add(r);
                        }
                    } else if (e instanceof TerraBlenderSeqPrune.Seq localSeq) {
                        FLATTENED.increment();
                        for (RuleEvaluator r : localSeq.rules) {
                            kept.add(r);
                        }
                    } else {
                        kept.add(e);
                    }
                }
                if (PLANT && kept.size() >= 3) {
                    kept.remove(kept.size() - 1);
                }
                // No kept children becomes INERT, so an enclosing sequence drops this one as well;
                // a single child is returned bare, not wrapped.
                mine = kept.isEmpty() ? VeinRuleSupport.INERT
                        : kept.size() == 1 ? kept.get(0) : new FlatRules.Seq(kept.toArray(new RuleEvaluator[0]));
            }

            if (outermost && !off) {
                OUTERMOST.increment();
                long n = SEQ.incrementAndGet();
                // Let FlatRules compact the result unless the tree-backed path is in use.
                if (!RulePrune.yielding() && FlatRules.ENABLED) {
                    mine = FlatRules.flatten(mine, n);
                }
                // A check requested by FlatRules for a new shape is served by this check too.
                boolean newShape = !RulePrune.yielding() && FlatRules.ENABLED && FlatRules.takeCheck();
                // The mask test equals n % CHECK_EVERY == 0 only because CHECK_EVERY is a power of
                // two; with 64, sequence 41 is unchecked and 64, 128 and so on are checked.
                if (newShape || PLANT || OmgOpt.terrainVerify || n <= CHECK_CHUNKS || (n & (CHECK_EVERY - 1)) == 0) {
                    // Compile the game's unpruned tree on a clean map and compare answers with it.
                    IdentityHashMap<MaterialRule, RuleEvaluator> saved = new IdentityHashMap<>(compiled);
                    compiled.clear();
                    boolean[] bypass = BYPASS.get();
                    bypass[0] = true;
                    int prevVanilla = RulePrune.enterVanilla();
                    RuleEvaluator game;
                    try {
                        game = original.get();
                    } finally {
                        RulePrune.leaveVanilla(prevVanilla);
                        bypass[0] = false;
                        compiled.clear();
                        compiled.putAll(saved);
                    }
                    CHECKED_TREES.increment();
                    mine = new Compare(mine, game);
                }
            }
            // A null result from seq.compile is not cached, so a null value never stays behind
            // that would look like an in-progress marker.
            if (mine != null) {
                compiled.put(rule, mine);
            } else {
                compiled.remove(rule);
            }
            return mine;
        } catch (RuntimeException | LinkageError e) {
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error("[Structure OMG tb seq prune] switched OFF for this run: {}", e.toString(), e);
            }
            compiled.remove(rule);
            return original.get();
        } finally {
            // Drop the in-progress marker if it is still there.
            if (compiled.containsKey(rule) && compiled.get(rule) == null) {
                compiled.remove(rule);
            }
            depth[0]--;
        }
    }

    /** True when the rule tree contains no cycle and no unbound holder. */
    private static boolean isAcyclic(MaterialRule r, IdentityHashMap<MaterialRule, Boolean> state) {
        Boolean s = state.get(r);
        if (s != null) {
            return s;
        }
        // Marking FALSE before visiting children makes a rule met again on the current path report
        // a cycle; finished rules are memoized as TRUE.
        state.put(r, Boolean.FALSE);
        if (r instanceof MaterialRule.HolderHolder h) {
            if (!h.holder().isBound() || !isAcyclic(h.holder().value(), state)) {
                return false;
            }
        } else if (r instanceof SequenceRule seq) {
            for (MaterialRule c : seq.sequence()) {
                if (!isAcyclic(c, state)) {
                    return false;
                }
            }
        } else if (r instanceof ConditionRule cond) {
            if (!isAcyclic(cond.thenRun(), state)) {
                return false;
            }
        }
        state.put(r, Boolean.TRUE);
        return true;
    }

}
