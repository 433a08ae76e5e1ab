package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Diagnostic switch for the surface build, driven by the {@code surface_probe} system property:
 * {@code norules} skips every rule evaluation, {@code nowrite} evaluates the rules but discards their answers,
 * any other value leaves the build unchanged.
 */
@Mixin(MaterialSystem.class)
public abstract class SurfaceProbeMixin {
    /**
     * Read once at class load; changing the property later has no effect.
     */
    private static final String MODE = System.getProperty("structure_omg_optimization.terrain.surface_probe", "");

    @WrapOperation(
            method = "buildSurface",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/material/rule/RuleEvaluator;tryApply(III)Lnet/minecraft/world/level/block/state/BlockState;"),
            require = 0)
    private BlockState evteTec$probe(
            RuleEvaluator rule, int x, int y, int z, Operation<BlockState> original) {
        // The evaluator is never called, so no rule work is done and every column gets a null
        // answer.
        if ("norules".equals(MODE)) return null;
        BlockState result = original.call(rule, x, y, z);
        // The rule still runs fully, so its cost stays while its result is discarded.
        if ("nowrite".equals(MODE)) return null;
        return result;
    }
}
