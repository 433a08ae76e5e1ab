/*
 * Reads the inner conditions out of 26.3 loot predicates, so callers can walk a loot condition
 * tree without touching the game's private fields. An inverted condition gives back its one
 * wrapped term, and a composite gives back its terms unwrapped from their holders.
 */
package com.evtetec.v263;

import com.evtetec.mixin.InvertedLootItemConditionAccessor;
import com.evtetec.mixin.v263.CompositeLootItemConditionAccessor;
import com.evtetec.opt.LootCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * {@link LootCompat} for Minecraft 26.3: the inverted condition's term through
 * mixin/InvertedLootItemConditionAccessor, and the composite's terms, a holder set there, through
 * mixin/v263/CompositeLootItemConditionAccessor, in their order.
 */
public final class LootCompat263 implements LootCompat {
    @Override
    public LootItemCondition invertedTerm(InvertedLootItemCondition inverted) {
        // The cast goes through Object because the game class does not implement the accessor
        // interface at compile time. The mixin adds that interface when the class loads, so the
        // cast only succeeds once the mixin has been applied.
        return ((InvertedLootItemConditionAccessor) (Object) inverted).evteTec$term();
    }

    @Override
    public List<LootItemCondition> compositeTerms(CompositeLootItemCondition composite) {
        // Each call returns a new list, so the caller can change it without touching the
        // composite's own holder set.
        List<LootItemCondition> out = new ArrayList<>();
        for (Holder<LootItemCondition> term : ((CompositeLootItemConditionAccessor) (Object) composite).evteTec$terms263()) {
            // Each holder is unwrapped with value() and appended in the order of the holder set,
            // so the terms keep the composite's order.
            out.add(term.value());
        }
        return out;
    }
}
