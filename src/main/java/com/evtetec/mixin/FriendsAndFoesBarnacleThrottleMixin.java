/*
 * Limits how often the barnacle's hiding-spot task may start by returning false from its start
 * check on most ticks, counting each refusal in OmgOpt.FRIENDS_AND_FOES_THROTTLED.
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
@Mixin(targets = "com/faboslav/friendsandfoes/common/entity/ai/brain/task/barnacle/BarnacleLocateHidingSpotTask",
       remap = false)
public class FriendsAndFoesBarnacleThrottleMixin {
    @Inject(method = "checkExtraStartConditions(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$throttleBarnacleHidingSpot(ServerLevel level, LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // With the option off or a null argument, the vanilla check runs unchanged.
        if (!OmgOpt.friendsAndFoesOpt || entity == null || level == null) return;
        int tick = entity.tickCount + entity.getId();
        // Adding the id staggers entities. Example: tickCount 33 and id 7 give 40, which passes
        // both gates; 30 passes here but is refused below when no player is within 48 blocks.
        if (tick % 10 != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
            return;
        }
        // Distant approximation: with no player nearby, barnacles only look for a hiding spot every 40 ticks.
        if (tick % 40 != 0 && !level.hasNearbyAlivePlayer(entity.getX(), entity.getY(), entity.getZ(), 48.0)) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
        }
    }
}
