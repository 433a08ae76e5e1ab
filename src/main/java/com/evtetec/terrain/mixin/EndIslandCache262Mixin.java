package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.EndIslandCache262;

import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.spongepowered.asm.mixin.Mixin;

/**
 * End-island height cache: routes {@code getHeightValue} through {@link EndIslandCache262}, which
 * falls back to the game's computation when needed.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/DensityFunctions$EndIslandDensityFunction")
public abstract class EndIslandCache262Mixin {

    /**
     * The method is static, so the cache cannot read any state of the density function instance.
     */
    @WrapMethod(method = "getHeightValue", require = 0)
    private static float evteTec$endIslandCache(SimplexNoise noise, int sx, int sz,
        Operation<Float> original) {
        // The game's computation is passed in as a method reference for the cache to call when it
        // needs it.
        return EndIslandCache262.getHeightValue(noise, sx, sz, original::call);
    }
}
