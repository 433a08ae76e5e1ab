/*
 * Mixin accessor that exposes the LootItemCondition held in InvertedLootItemCondition's private
 * term field through evteTec$term.
 */
package com.evtetec.mixin;

import net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(InvertedLootItemCondition.class)
public interface InvertedLootItemConditionAccessor {
    @Accessor("term")
    LootItemCondition evteTec$term();
}
