// Stand-in for the game (Minecraft): LootItemCondition, only the members the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition {
    boolean test(LootContext context);
}
