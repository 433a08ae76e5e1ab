/*
 * Adds one to the shared NavWalk.navEpoch counter at the start of every Mob.setNoAi call, whatever
 * flag is passed and even if it is unchanged.
 */
package com.evtetec.mixin;

import com.evtetec.opt.NavWalk;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public class MobEpochMixin {

    /**
     * With require = 0, a missing setNoAi(Z)V target leaves Mob unhooked instead of failing the
     * load.
     */
    @Inject(method = "setNoAi(Z)V", at = @At("HEAD"), require = 0)
    private void evteTec$epochNoAi(boolean noAi, CallbackInfo ci) {
        NavWalk.navEpoch.incrementAndGet();
    }
}
