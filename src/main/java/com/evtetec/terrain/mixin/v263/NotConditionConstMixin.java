/*
 * Compiles a negation while RulePrune reports condensing, compiling the inner condition first so
 * that a constant inner result collapses into the opposite constant.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.RulePrune;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.condition.NotCondition;

import org.spongepowered.asm.mixin.Mixin;

/** While rules are condensed, folds the negation of a constant condition into the opposite constant. */
@Mixin(NotCondition.class)
public abstract class NotConditionConstMixin {

    @WrapMethod(method = "compile", require = 0)
    private ConditionEvaluator evteTec$compile(MaterialRuleContext context,
                                                    Operation<ConditionEvaluator> original) {
        // Outside condensing, the original compile runs untouched and the inner condition is not
        // compiled here.
        if (!RulePrune.condensing()) return original.call(context);
        ConditionEvaluator target = ((NotCondition) (Object) this).target().compile(context);
        // Constants are recognised by identity, so the result is itself one of the two shared
        // constants and stays recognisable further up.
        if (target == RulePrune.Const.TRUE) return RulePrune.Const.FALSE;
        if (target == RulePrune.Const.FALSE) return RulePrune.Const.TRUE;
        // Any other evaluator is wrapped in a lambda that inverts its test on every call.
        return () -> !target.test();
    }
}
