package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.RulePrune;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.condition.StoneDepthCondition;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Hands stone-depth condition compilation to {@link RulePrune#stoneDepth} with the condition's offset,
 * add-surface-depth flag, secondary depth range and whether it targets the ceiling; the stock compile is
 * passed along as the fallback. Target: {@code StoneDepthCondition#compile}.
 */
@Mixin(StoneDepthCondition.class)
public abstract class StoneDepthConditionMixin {
    @WrapMethod(method = "compile", require = 0)
    private ConditionEvaluator evteTec$compile(
            MaterialRuleContext context, Operation<ConditionEvaluator> original) {
        // The cast through Object is needed because the mixin class is not a subtype of
        // StoneDepthCondition at compile time.
        StoneDepthCondition self = (StoneDepthCondition) (Object) this;
        return RulePrune.stoneDepth(
                self.offset(),
                self.addSurfaceDepth(),
                self.secondaryDepthRange(),
                self.surfaceType() == CaveSurface.CEILING,
                () -> original.call(context));
    }
}
