// Stand-in for the game (Minecraft): LootItemEntityPropertyCondition, only the members the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Optional;

import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public record LootItemEntityPropertyCondition(Optional<EntityPredicate> predicate, LootContext.EntityTarget entityTarget)
        implements LootItemCondition {
    @Override
    public boolean test(LootContext context) {
        // Always reads THIS_ENTITY and ignores entityTarget, while the game reads the entity that
        // the target names.
        var entity = context.getParameter(LootContextParams.THIS_ENTITY);
        return entity != null && predicate.map(p -> p.matches(context.getLevel(),
                context.getParameter(LootContextParams.ORIGIN), entity)).orElse(true);
    }
}
