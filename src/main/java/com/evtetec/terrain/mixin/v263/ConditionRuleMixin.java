package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.v263.FlatRules;
import com.evtetec.terrain.v263.RulePrune;
import com.evtetec.terrain.v263.VeinRuleSupport;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.rule.ConditionRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Prunes compiled condition rules while {@link RulePrune} is condensing.
 * <p>
 * A condition that compiles to constant FALSE yields the inert evaluator; a {@code thenRun}
 * that compiles to the inert evaluator does the same; a constant TRUE condition yields the
 * {@code thenRun} evaluator directly. Each of these counts into {@code RULE_PRUNED}. Anything
 * else becomes a {@link FlatRules.Cond} when flat rules are enabled, or a plain conditional
 * evaluator otherwise.
 */
@Mixin(ConditionRule.class)
public abstract class ConditionRuleMixin {

    @WrapMethod(method = "compile", require = 0)
    private RuleEvaluator evteTec$compile(MaterialRuleContext ctx,
                                               Operation<RuleEvaluator> orig) {
        // Outside condensing, compilation is exactly the original.
        if (!RulePrune.condensing()) return orig.call(ctx);
        // The second supplier is the original compile, available to RulePrune as a fallback.
        return RulePrune.compile(ctx, () -> {
            var self = (ConditionRule) (Object) this;
            var cond = self.ifTrue().compile(ctx);
            // Identity comparison: only the shared constant FALSE instance prunes here.
            if (cond == RulePrune.Const.FALSE) {
                // The subtree is still compiled unless it is plain.
                if (!RulePrune.plain(self.thenRun(), 0)) self.thenRun().compile(ctx);
                TerrainOpt.RULE_PRUNED.increment();
                return VeinRuleSupport.INERT;
            }
            // Compiled after the FALSE check, so a pruned rule compiles its subtree only through
            // the path above.
            var then = self.thenRun().compile(ctx);
            // A then-branch that does nothing makes the whole rule inert regardless of the
            // condition.
            if (then == VeinRuleSupport.INERT) {
                TerrainOpt.RULE_PRUNED.increment();
                return VeinRuleSupport.INERT;
            }
            // Checked after the then-branch so an inert then-branch is still pruned to INERT.
            if (cond == RulePrune.Const.TRUE) {
                TerrainOpt.RULE_PRUNED.increment();
                return then;
            }
            // Both forms test the condition before applying and return null when it fails.
            return FlatRules.ENABLED ? new FlatRules.Cond(cond, then)
                    : (x, y, z) -> !cond.test() ? null : then.tryApply(x, y, z);
        }, () -> orig.call(ctx));
    }
}
