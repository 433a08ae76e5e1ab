package com.evtetec.mixin;

import com.evtetec.terrain.SurfaceDeep;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets SurfaceDeep see each rule tree being built from a sequence or test source: it enters at the
 * head, and the built rule passes through SurfaceDeep.leave, which may build the tree again
 * through this source.
 */
@Mixin(targets = {
    "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource",
    "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource"
})
public abstract class SurfaceDeepSourceMixin {

    // enter at the head pairs with leave at RETURN, so nested sources nest their enters and
    // leaves.
    @Inject(
        method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
        at = @At("HEAD"),
        require = 0
    )
    private void evteTec$enter(CallbackInfoReturnable<Object> cir) {
        SurfaceDeep.enter();
    }

    @Inject(
        method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void evteTec$leave(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        Object built = cir.getReturnValue();
        // This source and its context are passed so SurfaceDeep can build the tree again. That
        // call goes through enter and leave again.
        Object rule = SurfaceDeep.leave(this, context, built);
        // Only a different object replaces the return value.
        if (rule != built) cir.setReturnValue(rule);
    }
}
