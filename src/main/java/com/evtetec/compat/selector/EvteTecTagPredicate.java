/*
 * Entity filter on the entity's own string tags: a non-empty tag matches entities holding it, the
 * empty tag matches entities with no tags at all, and comparing with inverted through != flips
 * either answer.
 */
package com.evtetec.compat.selector;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

public final class EvteTecTagPredicate implements Predicate<Entity> {
    private final String tag;
    private final boolean inverted;

    public EvteTecTagPredicate(String tag, boolean inverted) {
        this.tag = tag;
        this.inverted = inverted;
    }

    public String getTag() { return tag; }

    public boolean isInverted() { return inverted; }

    @Override
    public boolean test(Entity entity) {
        if ("".equals(tag)) {
            return entity.entityTags().isEmpty() != inverted;
        }
        return entity.entityTags().contains(tag) != inverted;
    }
}
