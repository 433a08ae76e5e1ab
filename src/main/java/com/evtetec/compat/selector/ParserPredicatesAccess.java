/*
 * Gives callers the mutable-or-not list of entity predicates held by the implementing object.
 */
package com.evtetec.compat.selector;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

public interface ParserPredicatesAccess {
    List<Predicate<Entity>> evteTec$predicates();
}
