// Stand-in for the game (Minecraft): AnyOfCondition, only the members the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;

import net.minecraft.world.level.storage.loot.LootContext;

public class AnyOfCondition extends CompositeLootItemCondition {
    public AnyOfCondition(List<LootItemCondition> terms) {
        super(terms);
    }

    @Override
    public boolean test(LootContext context) {
        for (LootItemCondition t : terms) if (t.test(context)) return true;
        return false;
    }
}
