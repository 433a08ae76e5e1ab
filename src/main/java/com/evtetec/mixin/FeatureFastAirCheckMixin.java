/*
 * Replaces Feature.isAdjacentToAir outright: the HEAD injection always sets a return value, so the
 * vanilla body never runs, and it answers true as soon as any of the six neighbours reports an air
 * state.
 */
package com.evtetec.mixin;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Feature.class)
public abstract class FeatureFastAirCheckMixin {

    /**
     * Cached once, since Direction.values() returns a fresh array copy on every call.
     */
    @Unique
    private static final Direction[] STRUCTURE_OMG$DIRECTIONS = Direction.values();

    @Inject(
        method = "isAdjacentToAir",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void evteTec$fastIsAdjacentToAir(
        Function<BlockPos, BlockState> adjacentState,
        BlockPos pos,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // One mutable position is reused for every neighbour, so the lookup function must not keep
        // the reference it receives.
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (Direction dir : STRUCTURE_OMG$DIRECTIONS) {
            mpos.setWithOffset(pos, dir);
            BlockState state = adjacentState.apply(mpos);
            // A null state counts as not air.
            if (state != null && state.isAir()) {
                cir.setReturnValue(true);
                return;
            }
        }
        cir.setReturnValue(false);
    }
}
