/*
 * Intercepts the input sampler's sampleVolume call inside sampleWithBlockStep and hands it to
 * InterpCornerCache.apply, together with this sampler instance, the call's arguments and the
 * original operation for running the unmodified call.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.terrain.v263.InterpCornerCache;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/world/level/levelgen/densityfunction/op/InterpolatedFunction$Sampler")
public abstract class InterpolatedSamplerCornerMixin {

    /**
     * With require = 0, the mixin still applies without error when this call site is not found in
     * the target method, and the call then runs unwrapped.
     */
    @WrapOperation(
        method = "sampleWithBlockStep",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler;sampleVolume(Lnet/minecraft/world/level/levelgen/densityfunction/SamplerContext;Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;)V"),
        require = 0
    )
    private void evteTec$cornerColumns(DensitySampler input, SamplerContext context, DensityBuffer buffer,
                                            DensityVolume volume, Operation<Void> original) {
        InterpCornerCache.apply(this, input, context, buffer, volume, original);
    }
}
