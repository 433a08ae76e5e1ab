/*
 * Lets SurfaceDeep post-process the condition returned by the stone depth check's apply method. It
 * passes SurfaceDeep the rule's offset, the surface-depth flag, the secondary depth range and
 * whether the check targets the ceiling.
 */
package com.evtetec.mixin;

import com.evtetec.terrain.SurfaceDeep;

import net.minecraft.world.level.levelgen.placement.CaveSurface;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$StoneDepthCheck")
public abstract class SurfaceStoneDepthMixin {

    @Shadow @Final private int offset;
    @Shadow @Final private boolean addSurfaceDepth;
    @Shadow @Final private int secondaryDepthRange;
    @Shadow @Final private CaveSurface surfaceType;

    @Inject(
        method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$Condition;",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void evteTec$stoneDepth(CallbackInfoReturnable<Object> cir) {
        Object orig = cir.getReturnValue();
        // surfaceType is reduced to a boolean that is true only for CEILING.
        Object plan = SurfaceDeep.afterStoneDepth(this.offset, this.addSurfaceDepth, this.secondaryDepthRange, this.surfaceType == CaveSurface.CEILING, orig);
        // The objects are compared by identity, so when SurfaceDeep hands back the same object,
        // the original return value stays in place.
        if (plan != orig) cir.setReturnValue(plan);
    }
}
