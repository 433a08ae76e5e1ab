// Stand-in for the game (Minecraft): CompositeLootItemCondition, only the members the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;

public abstract class CompositeLootItemCondition implements LootItemCondition {
    protected final List<LootItemCondition> terms;

    protected CompositeLootItemCondition(List<LootItemCondition> terms) {
        this.terms = terms;
    }
}
