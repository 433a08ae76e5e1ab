/*
 * Wraps the Brain.tick call in the server AI step of five friendsandfoes entity classes so that
 * idle ones far from players think only every tenth tick. Mobs with a target, custom name,
 * persistence, leash, vehicle, rider or recent hurt always get the full tick. So does every entity
 * when the option is off or an argument is null. Each skipped tick is counted in
 * OmgOpt.FRIENDS_AND_FOES_THROTTLED.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {
        "com/faboslav/friendsandfoes/common/entity/GlareEntity",
        "com/faboslav/friendsandfoes/common/entity/BarnacleEntity",
        "com/faboslav/friendsandfoes/common/entity/CrabEntity",
        "com/faboslav/friendsandfoes/common/entity/PenguinEntity",
        "com/faboslav/friendsandfoes/common/entity/TuffGolemEntity"
}, remap = false)
public abstract class FriendsAndFoesDistantBrainThrottleMixin {
    @WrapOperation(
         method = "customServerAiStep(Lnet/minecraft/server/level/ServerLevel;)V",
         at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/Brain;tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)V"),
         require = 0
    )
    private void evteTec$throttleDistantBrain(Brain<?> brain, ServerLevel level, LivingEntity entity, Operation<Void> original) {
        if (!OmgOpt.friendsAndFoesOpt || level == null || entity == null) {
            original.call(brain, level, entity);
            return;
        }
        // Living entities that are not a Mob skip these exemptions and go straight to the tick
        // gate.
        if (entity instanceof Mob mob) {
            if (mob.getTarget() != null
                    || mob.hasCustomName()
                    || mob.isPersistenceRequired()
                    || mob.isLeashed()
                    || mob.isPassenger()
                    || mob.isVehicle()
                    || mob.hurtTime > 0) {
                original.call(brain, level, entity);
                return;
            }
        }
        // Example: tickCount 95 and id 5 give 100, so the brain ticks; at 101 it ticks only if a
        // player is within 48 blocks. The player lookup runs only on ticks not divisible by 10.
        int tick = entity.tickCount + entity.getId();
        // Distant approximation: keep normal vanilla brain when a player is nearby, but dampen full Brain.tick usage
        // for idle friendsandfoes mobs far from players. Active targets/persistent mobs are excluded above.
        if (tick % 10 != 0 && !level.hasNearbyAlivePlayer(entity.getX(), entity.getY(), entity.getZ(), 48.0)) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            // Returning without calling original skips this tick's brain work entirely.
            return;
        }
        original.call(brain, level, entity);
    }
}
