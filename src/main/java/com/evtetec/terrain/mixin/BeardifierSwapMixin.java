package com.evtetec.terrain.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.BoxGuardBeardifier;
import com.evtetec.terrain.FilteringBeardifier;

import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * The chunk's beardifier, on its way to its noise chunk, is swapped for the column filter, then
 * guarded by its bounds when the guard is on. Each returns its argument where it does not apply.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class BeardifierSwapMixin {

    /**
     * With require = 0 the mixin still loads where no forChunk call matches, and the noise chunk
     * then gets the game's beardifier unchanged.
     */
    @ModifyArg(method = "createNoiseChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;forChunk"), require = 0)
    private DensityFunctions.BeardifierOrMarker evteTec$swapBeardifier(DensityFunctions.BeardifierOrMarker beardifier) {
        DensityFunctions.BeardifierOrMarker swapped = FilteringBeardifier.wrap(beardifier);
        // The filter is applied first, so the guard wraps the filtered beardifier and never the
        // bare one.
        return OmgOpt.terrainBeardifierGuard ? BoxGuardBeardifier.guard(swapped) : swapped;
    }
}
