/*
 * Generated getter that reads a CompositeLootItemCondition's terms holder set, giving other code
 * its sub-conditions without reflection.
 */
package com.evtetec.mixin.v263;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompositeLootItemCondition.class)
public interface CompositeLootItemConditionAccessor {
    @Accessor("terms") // vanilla field name
    HolderSet<LootItemCondition> evteTec$terms263();
}
