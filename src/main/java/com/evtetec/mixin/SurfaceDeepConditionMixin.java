/*
 * Runs after each listed condition source has built its condition for a surface-rules context, and
 * hands the built condition to SurfaceDeep, which may return another object to use in its place.
 */
package com.evtetec.mixin;

import com.evtetec.terrain.SurfaceDeep;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Each built surface condition passes through SurfaceDeep.afterCondition, which learns the two
 * constant conditions and folds a NOT of one into the other. The stone-depth check has its own
 * SurfaceStoneDepthMixin.
 */
@Mixin(targets = {
    "net.minecraft.world.level.levelgen.SurfaceRules$NotConditionSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$NoiseThresholdConditionSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$YConditionSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$WaterConditionSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$Steep",
    "net.minecraft.world.level.levelgen.SurfaceRules$Hole",
    "net.minecraft.world.level.levelgen.SurfaceRules$AbovePreliminarySurface",
    "net.minecraft.world.level.levelgen.SurfaceRules$Temperature"
})
public abstract class SurfaceDeepConditionMixin {

    // At RETURN with cancellable set, which is what lets setReturnValue replace the result below;
    // require = 0 means a target without this apply method is skipped instead of failing to load.
    @Inject(
        method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$Condition;",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void evteTec$afterCondition(CallbackInfoReturnable<Object> cir) {
        Object built = cir.getReturnValue();
        Object condition = SurfaceDeep.afterCondition(built);
        // Compared by identity, not equals: when SurfaceDeep hands back the same object, the
        // game's return value is left untouched.
        if (condition != built) cir.setReturnValue(condition);
    }
}
