package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.FlatRules;
import com.evtetec.terrain.v263.RulePrune;
import com.evtetec.terrain.v263.VeinRuleSupport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;
import net.minecraft.world.level.levelgen.material.rule.SequenceRule;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Drops inert steps from a compiled {@link SequenceRule}. Steps whose evaluator is {@link VeinRuleSupport#INERT}
 * are left out; a sequence left with one step is that step as-is, and one emptied entirely is
 * {@link VeinRuleSupport#INERT}. When {@link RulePrune#anyActive()} is false the stock compile runs unchanged.
 * Target: {@code SequenceRule#compile}.
 */
@Mixin(SequenceRule.class)
public abstract class SequenceRuleMixin {
    @WrapMethod(method = "compile", require = 0)
    private RuleEvaluator evteTec$compile(
            MaterialRuleContext context, Operation<RuleEvaluator> original) {
        // Checked on every compile, so toggling the features takes effect on the next compile, not
        // on evaluators already built.
        if (!RulePrune.anyActive()) return original.call(context); // no pruning feature active: stock compile
        List<MaterialRule> sequence = ((SequenceRule) (Object) this).sequence();
        // With zero or one step there is nothing to drop, so the stock compile serves as both the
        // pruned and the fallback path.
        if (sequence.size() <= 1) return RulePrune.compile(
                context, () -> original.call(context), () -> original.call(context));

        // The first supplier is the pruned build and the second the stock build; RulePrune decides
        // which one runs.
        return RulePrune.compile(
                context,
                () -> {
                    // Each step compiles against the caller's context; only INERT steps are dropped,
                    // the rest keep their order.
                    ArrayList<RuleEvaluator> kept = new ArrayList<>(sequence.size());
                    for (MaterialRule step : sequence) {
                        // Every step is compiled even if a later one turns out inert, so the step
                        // compiles still happen in the stock order.
                        RuleEvaluator evaluator = step.compile(context);
                        // Identity comparison: only the shared INERT instance is dropped, not
                        // evaluators that merely behave inertly.
                        if (evaluator != VeinRuleSupport.INERT) kept.add(evaluator);
                    }
                    // An all-inert sequence collapses to INERT, so an enclosing sequence can drop
                    // it in turn.
                    if (kept.isEmpty()) return VeinRuleSupport.INERT;
                    // A single survivor is returned without a wrapper, saving one call per block.
                    if (kept.size() == 1) return kept.get(0);
                    RuleEvaluator[] steps = kept.toArray(RuleEvaluator[]::new);
                    // Both branches get the same ordered array and keep the first-non-null
                    // semantics.
                    if (FlatRules.ENABLED) return new FlatRules.Seq(steps);
                    // First non-null answer wins; null means try the next step.
                    return (blockX, blockY, blockZ) -> {
                        // Steps are tried in the original order, so an earlier step still shadows
                        // a later one.
                        for (RuleEvaluator step : steps) {
                            BlockState result = step.tryApply(blockX, blockY, blockZ);
                            if (result != null) return result;
                        }
                        return null;
                    };
                },
                () -> original.call(context));
    }
}
