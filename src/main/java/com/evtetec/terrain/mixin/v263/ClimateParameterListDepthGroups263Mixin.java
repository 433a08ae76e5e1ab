package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.BiomeDepthGroups;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes the climate R-tree lookup {@code Climate.ParameterList.findValueIndex} through
 * {@link BiomeDepthGroups#find}, which answers from cached columns or runs the original.
 */
@Mixin(Climate.ParameterList.class)
public abstract class ClimateParameterListDepthGroups263Mixin {
    /**
     * With require = 0, a missing findValueIndex leaves the game's lookup in place.
     */
    @WrapMethod(method = "findValueIndex(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;",
            require = 0)
    private Object evteTec$depthGroups(Climate.TargetPoint point, Operation<Object> original) {
        // The list itself is passed along, so find can call the original search on it.
        return BiomeDepthGroups.find(this, point, original);
    }
}
