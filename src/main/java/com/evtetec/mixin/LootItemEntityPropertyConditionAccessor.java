/*
 * Mixin accessor that reads two private fields of LootItemEntityPropertyCondition: the
 * EntityPredicate in predicate and the LootContext.EntityTarget in entityTarget.
 */
package com.evtetec.mixin;

import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemEntityPropertyCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LootItemEntityPropertyCondition.class)
public interface LootItemEntityPropertyConditionAccessor {
    @Accessor("predicate")
    EntityPredicate evteTec$predicate();

    @Accessor("entityTarget")
    LootContext.EntityTarget evteTec$entityTarget();
}
