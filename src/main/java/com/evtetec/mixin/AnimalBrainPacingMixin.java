package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.sniffer.Sniffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Paces the {@code Brain.tick} call in {@code customServerAiStep} of six brain-driven animals:
 * when nothing observable depends on the brain this tick, it runs only on every other tick
 * (staggered by entity id) and the skipped calls are counted.
 *
 * <p>Off unless {@code OmgOpt.animalBrainPacing} is set.
 */
@Mixin({Armadillo.class, Axolotl.class, Camel.class, Frog.class, Goat.class, Sniffer.class})
public abstract class AnimalBrainPacingMixin {

    @WrapOperation(
            method = "customServerAiStep",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/Brain;tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)V"),
            require = 0)
    private void evteTec$paceAnimalBrainTick(Brain<?> brain, ServerLevel level, LivingEntity entity,
                                                  Operation<Void> original) {
        // With pacing off, or without a level or entity to judge, the call passes through
        // unchanged.
        if (!OmgOpt.animalBrainPacing || level == null || entity == null) {
            original.call(brain, level, entity);
            return;
        }
        // The target classes are animals, but the wrapped call receives a LivingEntity, so the
        // cast is checked.
        if (!(entity instanceof Animal animal)) {
            original.call(brain, level, entity);
            return;
        }
        try {
            if (evteTec$mustRunFullBrain(animal, level)) {
                original.call(brain, level, entity);
                return;
            }
            // Every other tick, offset by entity id so the animals do not all tick together.
            if ((animal.tickCount + animal.getId()) % 2 == 0) {
                original.call(brain, level, entity);
            } else {
                OmgOpt.ANIMAL_BRAIN_PACED.incrementAndGet();
            }
        } catch (Throwable t) {
            // A failure in the decision takes the safe side and runs the brain.
            original.call(brain, level, entity);
        }
    }

    /**
     * @return true when the brain must tick this tick and must not be paced.
     */
    @Unique
    private static boolean evteTec$mustRunFullBrain(Animal animal, ServerLevel level) {
        // Each check below marks a state whose reactions would lag visibly or change behaviour if
        // the brain skipped a tick.
        if (!animal.isAlive()) return true;

        if (animal.hurtTime > 0) return true;

        if (animal.isLeashed() || animal.isPassenger() || animal.isVehicle()) return true;

        // Named or persistent animals are ones players keep, so they are never paced.
        if (animal.hasCustomName() || animal.isPersistenceRequired()) return true;
        if (animal.isInLove()) return true;
        if (animal.isPanicking()) return true;
        if (animal instanceof Armadillo armadillo && armadillo.isScared()) return true;

        if (animal.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return true;

        // Any living player within 32 blocks keeps the brain at full rate.
        return level.hasNearbyAlivePlayer(animal.getX(), animal.getY(), animal.getZ(), 32.0);
    }
}
