/*
 * Limits how often the glare's dark-spot task may start by answering false from its start check on
 * most ticks, counting each refusal in OmgOpt.FRIENDS_AND_FOES_THROTTLED.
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
@Mixin(targets = "com/faboslav/friendsandfoes/common/entity/ai/brain/task/glare/GlareLocateDarkSpotTask",
       remap = false)
public class FriendsAndFoesGlareThrottleMixin {
    @Inject(method = "checkExtraStartConditions(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$throttleGlareDarkSpot(ServerLevel level, LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // With the option off or a null argument, the vanilla check decides.
        if (!OmgOpt.friendsAndFoesOpt || entity == null || level == null) return;
        int tick = entity.tickCount + entity.getId();
        // Even near players the task can start at most once per 10 ticks. Example: tickCount 12
        // and id 8 give 20, which passes here, but with no player within 48 blocks it is refused,
        // because 20 is not a multiple of 40.
        if (tick % 10 != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
            return;
        }
        // Distant approximation: with no player nearby, dark-spot scans run only every 40 ticks.
        if (tick % 40 != 0 && !level.hasNearbyAlivePlayer(entity.getX(), entity.getY(), entity.getZ(), 48.0)) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
        }
    }
}
