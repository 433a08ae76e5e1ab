package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.OreFeatureFast263;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.BlockReplacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The 26.3 twin of OreFeatureFast262Mixin: hands the {@code targets.iterator()} call inside
 * {@code OreFeature.doPlace} to {@link OreFeatureFast263#fastIterator}, with the block and the
 * height of the position being placed.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/feature/OreFeature")
public abstract class OreFeatureFast263Mixin {
    @WrapOperation(method = "doPlace",
            at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;"),
            require = 0)
    private Iterator<BlockReplacement> evteTec$fastTargets(List<BlockReplacement> targets,
            Operation<Iterator<BlockReplacement>> original,
            @Local BlockState state, @Local BlockPos.MutableBlockPos pos) {
        // The height is read as an int when iterator() is called. The position is mutable, so a
        // later read could see another block.
        return OreFeatureFast263.fastIterator(targets, state, pos.getY(), original);
    }
}
