package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.ColumnAquifer263;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the aquifer a noise chunk builds to {@link ColumnAquifer263#wrap}, with the builder call
 * as the original so the wrapper can build its reference aquifer. The call is matched by its
 * descriptor: an aquifer built from a config, the sampler set, the random factory, the volume
 * and the global fluid picker.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkColumnAquiferMixin {
    /**
     * The target is matched by descriptor only, with no owner or name. Any call in the constructor
     * with exactly this signature is wrapped.
     */
    @WrapOperation(method = "<init>",
            at = @At(value = "INVOKE", target = "(Lnet/minecraft/world/level/levelgen/Aquifer$Config;"
                    + "Lnet/minecraft/world/level/levelgen/densityfunction/DensitySamplerSet;"
                    + "Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;"
                    + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;"
                    + "Lnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;)"
                    + "Lnet/minecraft/world/level/levelgen/Aquifer;"),
            require = 0)
    private Aquifer evteTec$columnAquifer(Aquifer.Config config, DensitySamplerSet samplers,
                                         PositionalRandomFactory random, DensityVolume volume,
                                         Aquifer.FluidPicker picker, Operation<Aquifer> original) {
        // The game's aquifer is built first, from the game's own arguments.
        Aquifer base = original.call(config, samplers, random, volume, picker);
        // The wrapper gets the built aquifer and the builder call too, so it can build another
        // aquifer with the same inputs.
        return ColumnAquifer263.wrap(base, config, samplers, random, volume, picker, original);
    }
}
