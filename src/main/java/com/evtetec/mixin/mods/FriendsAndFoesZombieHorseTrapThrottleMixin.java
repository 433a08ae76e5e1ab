package com.evtetec.mixin.mods;

import com.evtetec.opt.OmgOpt;

import net.minecraft.world.entity.animal.horse.ZombieHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code ZombieHorseTrapTriggerGoal.canUse}: runs the check only every 5 ticks per zombie horse
 * (tick count plus entity id) and returns false otherwise. {@code Pseudo}: absent when
 * Friends and Foes is missing.
 */
@Pseudo
@Mixin(targets = "com.faboslav.friendsandfoes.common.entity.ai.goal.zombiehorse.ZombieHorseTrapTriggerGoal")
public abstract class FriendsAndFoesZombieHorseTrapThrottleMixin {

    /**
     * Shadow of the goal's own field; it may be null, which is checked before use.
     */
    @Shadow
    private ZombieHorse zombieHorse;

    @Inject(
            method = { "method_6264", "m_8036_" },
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void evteTec$throttleZombieHorseScan(CallbackInfoReturnable<Boolean> cir) {
        if (!OmgOpt.friendsAndFoesOpt || this.zombieHorse == null) return;
        // Staggered by entity id; the original check runs on every fifth tick, with no
        // player-distance condition.
        if (((this.zombieHorse.f_19797_ + this.zombieHorse.m_19879_()) % 5) != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
        }
    }
}
