package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.ClimateColumns;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes every {@link Climate.Sampler#sample} call through {@link ClimateColumns#sample}, which
 * may answer from its column memo or fall back to the game's sampling.
 */
@Mixin(Climate.Sampler.class)
public abstract class ClimateSamplerColumnMixin {

    @WrapMethod(method = "sample", require = 0)
    private Climate.TargetPoint evteTec$sample(int qx, int qy, int qz, Operation<Climate.TargetPoint> original) {
        // Every sample call goes through ClimateColumns; the fallback to the game's sampling is
        // its decision.
        return ClimateColumns.sample((Climate.Sampler) (Object) this, qx, qy, qz, original);
    }
}
