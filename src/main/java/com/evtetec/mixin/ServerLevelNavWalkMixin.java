package com.evtetec.mixin;

import com.evtetec.opt.NavWalk;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The navigation window's block hook: a changed block is first offered to {@link NavWalk}; when the
 * window answered for it (the armed navigations that want to know are recomputed), the game's walk
 * over every navigating mob is told no for each mob.
 */
@Mixin(ServerLevel.class)
public class ServerLevelNavWalkMixin {

    /** Whether the window answered for the block being updated. */
    @Unique
    private boolean evteTec$navAnswered;

    @Inject(method = "sendBlockUpdated(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;I)V",
            at = @At("HEAD"), require = 0)
    private void evteTec$navWindow(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Set on every update, so a block the window did not answer for leaves the game's walk
        // unchanged. The flag always belongs to the update in progress.
        evteTec$navAnswered = NavWalk.blockChanged((ServerLevel) (Object) this, pos);
    }

    /**
     * Called once per navigating mob within the same sendBlockUpdated, so every mob reads the flag
     * set at its head.
     */
    @WrapOperation(method = "sendBlockUpdated(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;shouldRecomputePath(Lnet/minecraft/core/BlockPos;)Z"),
            require = 0)
    private boolean evteTec$navAsked(PathNavigation nav, BlockPos pos, Operation<Boolean> original) {
        // Short-circuit: when the window answered, the original is never called, so no mob's
        // recompute check runs.
        return !evteTec$navAnswered && original.call(nav, pos);
    }
}
