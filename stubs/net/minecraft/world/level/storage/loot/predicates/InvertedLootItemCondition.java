// Stand-in for the game (Minecraft): InvertedLootItemCondition, only the members the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public record InvertedLootItemCondition(LootItemCondition term) implements LootItemCondition {
    @Override
    public boolean test(LootContext context) { return !term.test(context); }
}
