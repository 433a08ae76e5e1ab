/*
 * Mixin accessor that exposes the private list of sub-conditions, the terms field, of a
 * CompositeLootItemCondition for reading.
 */
package com.evtetec.mixin;

import java.util.List;

import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompositeLootItemCondition.class)
public interface CompositeLootItemConditionAccessor {
    @Accessor("terms")
    List<LootItemCondition> evteTec$terms();
}
