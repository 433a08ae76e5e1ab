package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.ClimateColumns263;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes every {@code Climate.Sampler.sample} call through {@link ClimateColumns263}, which is
 * handed the original operation for the cases it does not answer itself.
 */
@Mixin(Climate.Sampler.class)
public abstract class ClimateSamplerColumn263Mixin {

    /**
     * Every sample goes through ClimateColumns263, which decides itself when to run the original
     * operation.
     */
    @WrapMethod(method = "sample(III)Lnet/minecraft/world/level/biome/Climate$TargetPoint;", require = 0)
    private Climate.TargetPoint evteTec$sample263(int qx, int qy, int qz,
                                                       Operation<Climate.TargetPoint> orig) {
        // The double cast is needed because the mixin class is not statically a Climate.Sampler.
        return ClimateColumns263.sample((Climate.Sampler) (Object) this, qx, qy, qz, orig);
    }
}
