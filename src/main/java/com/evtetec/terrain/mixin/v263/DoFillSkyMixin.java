package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.terrain.v263.DoFillSky;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@link DoFillSky} limit the vertical size of the volume {@code doFill} walks.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class DoFillSkyMixin {
    @WrapOperation(method = "doFill",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;sizeY()I"),
            require = 0)
    private int evteTec$sizeY(DensityVolume volume, Operation<Integer> orig) {
        // The original size is read first so it is available as the fallback.
        int sizeY = orig.call(volume);
        try {
            // The limit receives both the volume and its full height.
            return DoFillSky.limit(volume, sizeY);
        } catch (RuntimeException ignored) {
            // A failed limit must never fail a fill: fall back to the full size.
            return sizeY;
        }
    }
}
