package com.evtetec.opt;

import java.util.List;

import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Version bridge that reads the inner conditions of the two compound loot conditions.
 */
public interface LootCompat {
    /**
     * The condition that an inverted condition negates.
     */
    LootItemCondition invertedTerm(InvertedLootItemCondition inverted);

    /**
     * The conditions that a composite condition combines.
     */
    List<LootItemCondition> compositeTerms(CompositeLootItemCondition composite);
}
