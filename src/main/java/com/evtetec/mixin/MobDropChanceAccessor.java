/*
 * Mixin invoker that calls Mob's getEquipmentDropChance for a given equipment slot from outside
 * the class and returns its float result.
 */
package com.evtetec.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobDropChanceAccessor {
    @Invoker("getEquipmentDropChance")
    float evteTec$equipmentDropChance(EquipmentSlot slot);
}
