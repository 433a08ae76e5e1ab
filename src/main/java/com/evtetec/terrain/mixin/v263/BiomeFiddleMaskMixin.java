package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.terrain.v263.BiomeFiddleMask;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the {@code Math.floorMod} call inside {@code BiomeManager.getFiddle} through
 * {@link BiomeFiddleMask} whenever it is usable; otherwise the original call runs.
 */
@Mixin(BiomeManager.class)
public abstract class BiomeFiddleMaskMixin {

    /**
     * Optional hook: with require = 0 a missing floorMod call in getFiddle leaves the game running
     * unchanged. The usability check runs on every call, so the original is used whenever the mask
     * is not usable at that moment.
     */
    @WrapOperation(method = "getFiddle(J)D",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;floorMod(JI)I"), require = 0)
    private static int evteTec$floorMod(long x, int divisor, Operation<Integer> orig) {
        // Delegates with the same arguments, so the original result is exact whenever the mask
        // declines.
        if (!BiomeFiddleMask.usable()) return orig.call(x, divisor);
        return BiomeFiddleMask.floorMod(x, divisor);
    }
}
