/*
 * Swaps the ore placer's walk over its replacement targets for a helper that also receives the
 * block found at the position and the unchanged iterator call; require = 0 lets the mixin load
 * even when that call is not found.
 */
package com.evtetec.terrain.mixin;

import com.evtetec.terrain.OreFeatureFast262;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Iterator;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the {@code targets.iterator()} call inside {@code OreFeature.doPlace} to
 * {@link OreFeatureFast262#fastIterator}, with the block at the position.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/feature/OreFeature")
public abstract class OreFeatureFast262Mixin {
    /**
     * The only List.iterator() call in doPlace is assumed to be the walk over the replacement
     * targets.
     */
    @WrapOperation(method = "doPlace",
            at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;"),
            require = 0)
    private Iterator<OreConfiguration.TargetBlockState> evteTec$fastTargets(
            List<OreConfiguration.TargetBlockState> targets,
            Operation<Iterator<OreConfiguration.TargetBlockState>> original,
            @Local BlockState state) {
        // The original operation is handed on, so the helper still has the game's iterator call
        // available.
        return OreFeatureFast262.fastIterator(targets, state, original);
    }
}
