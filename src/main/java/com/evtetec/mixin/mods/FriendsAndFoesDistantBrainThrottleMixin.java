package com.evtetec.mixin.mods;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Friends and Foes: skip a mob's {@code Brain.tick} when no player is within 48 blocks and
 * the mob is not on its 10-tick cycle (tick count plus entity id). Skipped ticks are counted in
 * {@link OmgOpt#FRIENDS_AND_FOES_THROTTLED}.
 *
 * <p>Two wraps cover the intermediary (Fabric) and SRG (Forge) names of the brain tick call;
 * both use {@code require = 0}, so a missing target leaves the original tick path.
 */
@Pseudo
@Mixin(targets = {
        "com.faboslav.friendsandfoes.common.entity.GlareEntity",
        "com.faboslav.friendsandfoes.common.entity.BarnacleEntity",
        "com.faboslav.friendsandfoes.common.entity.CrabEntity",
        "com.faboslav.friendsandfoes.common.entity.PenguinEntity",
        "com.faboslav.friendsandfoes.common.entity.TuffGolemEntity"
})
public abstract class FriendsAndFoesDistantBrainThrottleMixin {

    // Intermediary descriptor of Brain.tick; it matches only in an intermediary-named environment.
    @WrapOperation(
            method = {
                    "method_5958",
                    "m_8024_"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4095;method_19542(Lnet/minecraft/class_3218;Lnet/minecraft/class_1309;)V",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    private void evteTec$throttleDistantBrainFabric(Brain<?> brain, ServerLevel level, LivingEntity entity, Operation<Void> original) {
        evteTec$throttle(brain, level, entity, original);
    }

    // SRG descriptor of the same call; only one of the two wraps is expected to match in a given
    // environment.
    @WrapOperation(
            method = {
                    "method_5958",
                    "m_8024_"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/Brain;m_21865_(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)V",
                    remap = false
            )
    ,
            require = 0,
            remap = false
    )
    private void evteTec$throttleDistantBrainForge(Brain<?> brain, ServerLevel level, LivingEntity entity, Operation<Void> original) {
        evteTec$throttle(brain, level, entity, original);
    }

    // Shared body of both wraps, so the throttling rule stays identical on either loader.
    @Unique
    private static void evteTec$throttle(Brain<?> brain, ServerLevel level, LivingEntity entity, Operation<Void> original) {
        // With the option off or a null argument, the brain ticks as normal so behaviour matches
        // the unmodified mod.
        if (!OmgOpt.friendsAndFoesOpt || level == null || entity == null) {
            original.call(brain, level, entity);
            return;
        }
        // Adding the entity id staggers mobs so they don't all tick on the same game tick; tick 37
        // with id 3 gives 40, which runs.
        int tick = entity.f_19797_ + entity.m_19879_();
        // On-cycle ticks always run; off-cycle ticks run only when a player is within 48 blocks.
        // Far mobs therefore tick once every 10 ticks.
        if (tick % 10 != 0 && !level.m_45914_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 48.0)) {
            // Returning without calling the original skips the whole brain tick for this game
            // tick.
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            return;
        }
        original.call(brain, level, entity);
    }
}
