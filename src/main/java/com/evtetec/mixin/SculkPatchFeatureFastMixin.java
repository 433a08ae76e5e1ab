/*
 * Decides the sculk patch spread check at the head of the method and always sets a return value,
 * so the original body never runs. A block with sculk behaviour can spread. Any other block can
 * spread only if it is air or source water and at least one of its six neighbours has a full-block
 * collision shape.
 */
package com.evtetec.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.SculkPatchFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fast path for sculk patch {@code canSpreadFrom}: sculk blocks can spread; air or source water can
 * spread when any neighbour has a full-block collision shape.
 */
@Mixin(SculkPatchFeature.class)
public abstract class SculkPatchFeatureFastMixin {

    /**
     * Kept in a static field so the six directions, including up and down, are read once rather
     * than copied into a new array on every call.
     */
    @Unique
    private static final Direction[] STRUCTURE_OMG$DIRECTIONS = Direction.values();

    @Inject(
            method = "canSpreadFrom",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void evteTec$fastCanSpreadFrom(
            final LevelAccessor level,
            final BlockPos pos,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        final BlockState state = level.getBlockState(pos);
        // This test comes first, so a sculk block returns true without any neighbour lookups.
        if (state.getBlock() instanceof SculkBehaviour) {
            cir.setReturnValue(true);
            return;
        }
        // Flowing water fails the source test and stone fails both tests, so each returns false at
        // once. Only air and still water go on to the neighbour scan.
        if (!state.isAir() && !(state.is(Blocks.WATER) && state.getFluidState().isSource())) {
            cir.setReturnValue(false);
            return;
        }
        // A single mutable position is moved to each neighbour in turn instead of allocating a new
        // position for each direction.
        final BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (final Direction dir : STRUCTURE_OMG$DIRECTIONS) {
            mpos.setWithOffset(pos, dir);
            // The first neighbour with a full-block collision shape ends the scan with true. A
            // solid block above counts just as much as one below.
            if (level.getBlockState(mpos).isCollisionShapeFullBlock(level, mpos)) {
                cir.setReturnValue(true);
                return;
            }
        }
        // Reached only when all six neighbours lack a full-block shape, for example air surrounded
        // by air.
        cir.setReturnValue(false);
    }
}
