package com.evtetec.mixin.mods;

import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Friends and Foes locate tasks (Crab burrow spot, Penguin egg spot): throttles the task
 * start, which scans the surrounding blocks. It runs only every 10 ticks, and with no player
 * within 48 blocks only every 60 ticks. {@code Pseudo}.
 */
@Pseudo
@Mixin(targets = {
        "com.faboslav.friendsandfoes.common.entity.ai.brain.task.crab.CrabLocateBurrowSpotTask",
        "com.faboslav.friendsandfoes.common.entity.ai.brain.task.penguin.PenguinLocateEggSpotTask"
})
public abstract class FriendsAndFoesLocateStartThrottleMixin {

    // HEAD injection on the task start under both names; cancelling skips the block scan for this
    // tick.
    @Inject(
            method = { "method_18920", "m_6735_" },
            at = @At("HEAD"), cancellable = true, require = 0, remap = false
    )
    private void evteTec$throttleVoxelScan(ServerLevel level, LivingEntity entity, long time, CallbackInfo ci) {
        if (!OmgOpt.friendsAndFoesOpt || level == null || entity == null) return;
        int tick = entity.f_19797_ + entity.m_19879_();
        if (tick % 10 != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            ci.cancel();
            return;
        }
        // A multiple of 60 is also a multiple of 10, so a far mob scans every 60 ticks, a near mob
        // every 10.
        if (tick % 60 == 0 || level.m_45914_(entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_(), 48)) return;
        OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
        ci.cancel();
    }
}
