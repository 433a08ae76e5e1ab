/*
 * Throttles the start checks of the crab burrow-spot and penguin egg-spot tasks. A check runs only
 * when tickCount plus entity id is a multiple of 10, and, with no player within 48 blocks, only on
 * multiples of 60. Refusals return false and are counted in OmgOpt.FRIENDS_AND_FOES_THROTTLED.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "com/faboslav/friendsandfoes/common/entity/ai/brain/task/crab/CrabLocateBurrowSpotTask",
        "com/faboslav/friendsandfoes/common/entity/ai/brain/task/penguin/PenguinLocateEggSpotTask"
}, remap = false)
public abstract class FriendsAndFoesTaskThrottleMixin {
    @Inject(method = "checkExtraStartConditions(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$throttleVoxelScan(ServerLevel level, LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!OmgOpt.friendsAndFoesOpt || level == null || entity == null) return;
        int tick = entity.tickCount + entity.getId();
        // Example: a sum of 30 passes this gate but is refused below for an isolated entity, while
        // 60 or 120 pass both.
        if (tick % 10 != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
            return;
        }
        // Distant approximation: with no player nearby, burrow/egg scans run only every 60 ticks.
        if (tick % 60 != 0 && !level.hasNearbyAlivePlayer(entity.getX(), entity.getY(), entity.getZ(), 48.0)) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            // Falling through without setting a return value leaves the decision to the vanilla
            // condition.
            cir.setReturnValue(false);
        }
    }
}
