/*
 * Halves how often a mob's customServerAiStep runs on the server: serverAiStep's call to it is
 * wrapped, and on every other tick for that mob the call is dropped and counted. It is not dropped
 * when any keep-full check in evteTec$shouldSkipFarAi matches. The phase comes from tickCount plus
 * entity id, so neighbouring mobs skip on different ticks rather than all on the same one. The
 * checks run from cheapest to dearest and end with a search for nearby players.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Mob.class)
public abstract class MobFarAiPacingMixin {

    /**
     * With require = 0, a missing customServerAiStep call leaves serverAiStep unwrapped instead of
     * failing the load.
     */
    @WrapOperation(
            method = "serverAiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;customServerAiStep(Lnet/minecraft/server/level/ServerLevel;)V"),
            require = 0)
    private void evteTec$paceCustomServerAiStep(Mob mob, ServerLevel level, Operation<Void> original) {
        // On a skipped tick nothing replaces the call, so the mob's customServerAiStep does not
        // run at all and only the counter changes.
        if (evteTec$shouldSkipFarAi(mob, level)) {
            OmgOpt.FAR_MOB_AI_PACED.incrementAndGet();
            return;
        }
        original.call(mob, level);
    }

    @Unique
    private static boolean evteTec$shouldSkipFarAi(Mob mob, ServerLevel level) {
        // Example: tickCount 10 and id 7 give 17, which is odd, so pacing may apply; at tickCount
        // 11 the sum is 18 and the step runs. A negative sum that is odd gives -1 here, so it also
        // counts as a skippable slot.
        if ((mob.tickCount + mob.getId()) % 2 == 0) {
            return false;
        }
        if (!OmgOpt.farMobAiPacing) {
            return false;
        }
        // Ticks 0 and 1 of a mob's life always run in full.
        if (mob.tickCount <= 1) {
            return false;
        }
        if (!mob.isAlive()) {
            return false;
        }
        // While hurtTime is above zero the mob has just taken damage, so its reaction is not
        // delayed by a skipped step.
        if (mob.hurtTime > 0) {
            return false;
        }
        if (mob.getTarget() != null) {
            return false;
        }
        // Brain-driven mobs may keep their target only in ATTACK_TARGET memory and not in
        // getTarget, so both are checked.
        if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            return false;
        }
        if (mob.isLeashed() || mob.isPassenger() || mob.isVehicle()) {
            return false;
        }
        if (mob.hasCustomName() || mob.isPersistenceRequired()) {
            return false;
        }
        // A tamed TamableAnimal keeps its full step; an untamed one falls through to the later
        // checks.
        if (((Object) mob) instanceof TamableAnimal tamable && tamable.isTame()) {
            return false;
        }
        if (mob instanceof OwnableEntity ownable && ownable.getOwnerReference() != null) {
            // Owned mobs that are not covered by the TamableAnimal check above.
            return false;
        }
        if (((Object) mob) instanceof AbstractHorse horse && horse.isTamed()) {
            return false;
        }
        // Iron golems and allays always keep their full step, whatever their other state.
        if (((Object) mob) instanceof IronGolem || ((Object) mob) instanceof Allay) {
            return false;
        }
        if (((Object) mob) instanceof WitherBoss
                || ((Object) mob) instanceof Warden
                || ((Object) mob) instanceof ElderGuardian
                || ((Object) mob) instanceof Bee) {
            return false;
        }
        if (((Object) mob) instanceof Villager) {
            return false;
        }
        if (((Object) mob) instanceof AbstractPiglin
                || ((Object) mob) instanceof Hoglin
                || ((Object) mob) instanceof Sniffer
                || ((Object) mob) instanceof Frog
                || ((Object) mob) instanceof Breeze) {
            // These mobs always get their full customServerAiStep.
            return false;
        }
        if (!mob.getBrain().getActiveActivities().isEmpty()) {
            // Any active Brain activity keeps the full AI step.
            return false;
        }
        // Proximity last: skip only when no player is within 64 blocks.
        return !level.hasNearbyAlivePlayer(mob.getX(), mob.getY(), mob.getZ(), 64.0);
    }
}
