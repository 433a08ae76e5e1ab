// Stand-in for the game (Minecraft): AllOfCondition, only the members the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;

import net.minecraft.world.level.storage.loot.LootContext;

public class AllOfCondition extends CompositeLootItemCondition {
    public AllOfCondition(List<LootItemCondition> terms) {
        super(terms);
    }

    @Override
    public boolean test(LootContext context) {
        for (LootItemCondition t : terms) if (!t.test(context)) return false;
        return true;
    }
}
