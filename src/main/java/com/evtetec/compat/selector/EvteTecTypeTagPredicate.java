/*
 * Entity filter on an entity-type tag key: test asks entity.is(tag), and comparing the answer with
 * inverted through != turns the filter into "not in this tag" when inverted is true.
 */
package com.evtetec.compat.selector;

import java.util.function.Predicate;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EvteTecTypeTagPredicate implements Predicate<Entity> {
    private final TagKey<EntityType<?>> tag;
    private final boolean inverted;

    public EvteTecTypeTagPredicate(TagKey<EntityType<?>> tag, boolean inverted) {
        this.tag = tag;
        this.inverted = inverted;
    }

    public TagKey<EntityType<?>> getTag() { return tag; }

    public boolean isInverted() { return inverted; }

    @Override
    public boolean test(Entity entity) {
        return entity.is(tag) != inverted;
    }
}
