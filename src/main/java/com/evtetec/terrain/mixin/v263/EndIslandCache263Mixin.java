package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.EndIslandCache263;

import net.minecraft.world.level.levelgen.densityfunction.generator.EndIslandFunction;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes {@code EndIslandFunction.getHeightValue} through {@link EndIslandCache263}, which is
 * given the original computation for the values it does not supply itself.
 */
@Mixin(EndIslandFunction.class)
public abstract class EndIslandCache263Mixin {

    /**
     * The original is passed as a method reference so the cache can compute values it lacks.
     */
    @WrapMethod(method = "getHeightValue", require = 0)
    private static float evteTec$endIslandCache(SimplexNoise noise, int gridX, int gridZ,
                                                     Operation<Float> orig) {
        return EndIslandCache263.getHeightValue(noise, gridX, gridZ, orig::call);
    }
}
