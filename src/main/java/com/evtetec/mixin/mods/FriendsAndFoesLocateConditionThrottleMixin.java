/*
 * A HEAD injection decides whether the start-condition method runs. Setting a return value skips
 * the method body and reports false, while a plain return lets the original check run. Every
 * skipped check adds one to the shared throttle counter in OmgOpt.
 */
package com.evtetec.mixin.mods;

import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Friends and Foes locate tasks (Glare dark spot, Barnacle hiding spot): throttles the
 * start-condition check. It returns false except every 10 ticks, and with no player within
 * 48 blocks only every 40 ticks. {@code Pseudo}.
 */
@Pseudo
@Mixin(targets = {
        "com.faboslav.friendsandfoes.common.entity.ai.brain.task.glare.GlareLocateDarkSpotTask",
        "com.faboslav.friendsandfoes.common.entity.ai.brain.task.barnacle.BarnacleLocateHidingSpotTask"
})
public abstract class FriendsAndFoesLocateConditionThrottleMixin {

    @Inject(
            method = { "method_18919", "m_6114_" },
            at = @At("HEAD"), cancellable = true, require = 0, remap = false
    )
    private void evteTec$throttleLocate(ServerLevel level, LivingEntity entity,
                                             CallbackInfoReturnable<Boolean> cir) {
        // With the option off or a null argument, returning without a value leaves the original
        // check fully in effect.
        if (!OmgOpt.friendsAndFoesOpt || entity == null || level == null) return;
        // Adding the entity id staggers mobs, so entities that spawned together still check on
        // different ticks.
        int tick = entity.f_19797_ + entity.m_19879_();
        if (tick % 10 != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
            return;
        }
        // Worked example: a tick of 40 passes the modulo-10 test and, since 40 % 40 == 0, runs
        // with no player nearby. A tick of 30 runs only if a player is within 48 blocks.
        if (tick % 40 == 0 || level.m_45914_(entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_(), 48)) return;
        OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
        // Setting the return value on the cancellable callback also cancels the method, so the
        // task reports that it cannot start.
        cir.setReturnValue(false);
    }
}
