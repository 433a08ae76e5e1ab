package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Mob.class)
public abstract class MobDynamicGoalPacingMixin {

    /**
     * Wraps the call to {@code goalSelector.tick()} in {@code Mob.serverAiStep}: on odd slots, for mobs
     * that pass the safety whitelist in {@link #evteTec$mustRunFullAi}, only the running goals are
     * ticked through {@link GoalSelector#tickRunningGoals(boolean)}.
     */
    @WrapOperation(
            method = "serverAiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/goal/GoalSelector;tick()V"),
            require = 0)
    private void evteTec$paceGoalSelectorTick(GoalSelector selector, Operation<Void> original) {
        // Switching the option off restores the plain goal tick for every mob, with no whitelist
        // checks at all.
        if (!OmgOpt.dynamicGoalPacing) {
            original.call(selector);
            return;
        }
        // The cast through Object is needed because the compiler does not know the mixin instance
        // becomes a Mob at runtime.
        if (!((Object) this instanceof Mob mob)) {
            original.call(selector);
            return;
        }
        // Slot example: tickCount 7 and id 12 sum to 19, so this is an odd slot that may be paced,
        // while tickCount 8 with the same id is never paced. Adding the id spreads mobs across
        // both slots.
        if (((mob.tickCount + mob.getId()) % 2) == 0 || mob.tickCount <= 1) {
            // Even slots and the first ticks are never paced.
            original.call(selector);
            return;
        }
        try {
            Level level = mob.level();
            // Only server-side levels are paced, because the whitelist's player-proximity check
            // needs a ServerLevel.
            if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
                original.call(selector);
                return;
            }
            // The whitelist runs only on odd slots, so on even slots its checks cost nothing.
            if (evteTec$mustRunFullAi(mob, serverLevel)) {
                // Safety whitelist says this mob still needs a full-rate goal tick this tick.
                original.call(selector);
                return;
            }
            // This repeats the parity test above and is always false at this point, so only the
            // else branch is reached.
            int shift = mob.tickCount + mob.getId();
            boolean vanillaFull = (shift % 2) == 0 || mob.tickCount <= 1;
            if (vanillaFull) {
                original.call(selector);
            } else {
                // Ticks the current goal set without re-evaluating which goals should run.
                selector.tickRunningGoals(false);
                // Counts paced ticks for reporting only; it has no effect on behaviour.
                OmgOpt.GOAL_SELECTOR_PACED.incrementAndGet();
            }
        } catch (Throwable t) {
            // Fail open to the full goal tick for this mob on this tick.
            original.call(selector);
        }
    }

    /**
     * Returns true when the mob must get the full goal tick. The cheap field and type checks come
     * first and the player scan comes last. Any exception thrown in here is caught by the caller,
     * which then falls back to the full tick.
     */
    @Unique
    private static boolean evteTec$mustRunFullAi(Mob mob, ServerLevel level) {
        if (!mob.isAlive()) {
            return true;
        }
        if (mob.getTarget() != null) {
            return true;
        }
        if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            return true;
        }
        if (mob.hurtTime > 0) {
            return true;
        }
        if (mob.isLeashed() || mob.isPassenger() || mob.isVehicle()) {
            return true;
        }
        if (mob.hasCustomName() || mob.isPersistenceRequired()) {
            return true;
        }
        if (((Object) mob) instanceof TamableAnimal tamable && tamable.isTame()) {
            return true;
        }
        if (mob instanceof OwnableEntity ownable && ownable.getOwnerReference() != null) {
            // Owned mobs that are not covered by the TamableAnimal check above.
            return true;
        }
        if (((Object) mob) instanceof AbstractHorse horse && horse.isTamed()) {
            // Horses keep their own tamed flag.
            return true;
        }
        if (((Object) mob) instanceof IronGolem || ((Object) mob) instanceof Allay) {
            return true;
        }
        if (((Object) mob) instanceof Animal animal && animal.isInLove()) {
            return true;
        }
        if (((Object) mob) instanceof WitherBoss
                || ((Object) mob) instanceof Warden
                || ((Object) mob) instanceof ElderGuardian
                || ((Object) mob) instanceof EnderDragon) {
            return true;
        }
        if (((Object) mob) instanceof Villager) {
            return true;
        }
        if (((Object) mob) instanceof Bee) {
            return true;
        }
        // Proximity last: full goal ticks while a player is within the configured range.
        double range = OmgOpt.dynamicGoalPacingRange;
        // A range of 0 or less is passed to the level unchanged, so how it behaves is decided
        // there.
        return level.hasNearbyAlivePlayer(mob.getX(), mob.getY(), mob.getZ(), range);
    }
}
