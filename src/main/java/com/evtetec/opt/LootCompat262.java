package com.evtetec.opt;

import com.evtetec.mixin.CompositeLootItemConditionAccessor;

import java.util.List;

import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Reads {@code term} of an {@link InvertedLootItemCondition} directly and the {@code terms} of a
 * {@link CompositeLootItemCondition} through a mixin accessor.
 */
public final class LootCompat262 implements LootCompat {
    @Override
    public LootItemCondition invertedTerm(InvertedLootItemCondition inverted) {
        // Reads the accessor on the inverted condition directly.
        return inverted.term();
    }

    @Override
    public List<LootItemCondition> compositeTerms(CompositeLootItemCondition composite) {
        // The cast works only if the accessor mixin is applied to CompositeLootItemCondition;
        // otherwise it throws ClassCastException.
        return ((CompositeLootItemConditionAccessor) composite).evteTec$terms();
    }
}
