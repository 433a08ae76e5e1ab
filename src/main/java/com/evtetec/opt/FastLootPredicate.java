/*
 * Compiles a subset of loot item conditions into Node trees that test an entity directly instead
 * of building a loot context per call: entity property checks on the THIS entity, plus inverted,
 * any-of and all-of combinations of them. Anything outside that subset makes the whole tree
 * unsupported. of() caches results per condition instance by identity in a bounded map, with a
 * single-entry volatile memo checked first, and stores unsupported results as a sentinel so they
 * are not compiled again. Access to inverted and composite terms goes through a LootCompat chosen
 * by VersionBridge.
 */
package com.evtetec.opt;

import com.evtetec.platform.VersionBridge;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.AllOfCondition;
import net.minecraft.world.level.storage.loot.predicates.AnyOfCondition;
import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemEntityPropertyCondition;

public final class FastLootPredicate {

    public interface Node {
        boolean test(ServerLevel level, Entity entity);
    }

    /**
     * Reference evaluation: builds selector parameters holding the entity and its position as
     * origin, and registers the condition as a visited element before testing it.
     */
    public static boolean vanilla(ServerLevel level, Entity entity, LootItemCondition condition) {
        LootParams lootParams = new LootParams.Builder(level)
            .withParameter(LootContextParams.THIS_ENTITY, entity)
            .withParameter(LootContextParams.ORIGIN, entity.position())
            .create(LootContextParamSets.SELECTOR);
        LootContext context = new LootContext.Builder(lootParams).create(Optional.empty());
        context.pushVisitedElement(LootContext.createVisitedEntry(condition));
        return condition.test(context);
    }

    /**
     * An absent predicate, stored as null, matches every entity.
     */
    private record EntityProps(EntityPredicate predicate) implements Node {
        public boolean test(ServerLevel level, Entity entity) {
            return predicate == null || predicate.matches(level, entity.position(), entity);
        }
    }
    /**
     * Stops at the first true term; with no terms it returns false, while All with no terms
     * returns true.
     */
    private record Any(Node[] terms) implements Node {
        public boolean test(ServerLevel level, Entity entity) {
            for (Node t : terms) if (t.test(level, entity)) return true;
            return false;
        }
    }
    private record All(Node[] terms) implements Node {
        public boolean test(ServerLevel level, Entity entity) {
            for (Node t : terms) if (!t.test(level, entity)) return false;
            return true;
        }
    }
    private record Not(Node term) implements Node {
        public boolean test(ServerLevel level, Entity entity) {
            return !term.test(level, entity);
        }
    }

    /**
     * Sentinel for conditions with no fast form; of() never hands it out, and it throws if it is
     * ever tested.
     */
    private static final Node UNSUPPORTED = (level, entity) -> {
        throw new IllegalStateException("unsupported condition has no fast form");
    };

    /**
     * of() treats a null COMPAT as no fast path for any condition.
     */
    private static final LootCompat COMPAT =
        VersionBridge.pick(LootCompat.class,
            LootCompat262::new,
            "com.evtetec.v263.LootCompat263");

    /**
     * When the map reaches 256 entries it is cleared entirely before the next insert rather than
     * evicting one entry.
     */
    private static final int MAX_CACHED = 256;
    private static final IdentityHashMap<LootItemCondition, Node> CACHE = new IdentityHashMap<>();
    private record Last(LootItemCondition condition, Node node) { }
    /**
     * Condition and node share one record, so a reader sees a matching pair through a single
     * volatile read.
     */
    private static volatile Last last;

    private FastLootPredicate() { }

    public static Node of(LootItemCondition condition) {
        if (COMPAT == null) return null;
        Last cached = last;
        // Identity comparison, matching the IdentityHashMap keys: an equal but distinct condition
        // goes through the map.
        if (cached != null && condition == cached.condition) {
            Node n = cached.node;
            return n == UNSUPPORTED ? null : n;
        }
        Node n;
        synchronized (CACHE) {
            n = CACHE.get(condition);
            if (n == null) {
                if (CACHE.size() >= MAX_CACHED) CACHE.clear();
                Node compiled;
                // Any throwable during compilation marks the condition unsupported.
                try {
                    compiled = compile(condition, 0);
                } catch (Throwable t) {
                    compiled = null;
                }
                n = compiled == null ? UNSUPPORTED : compiled;
                CACHE.put(condition, n);
            }
        }
        // Set outside the lock; a concurrent overwrite only replaces one valid pair with another.
        last = new Last(condition, n);
        return n == UNSUPPORTED ? null : n;
    }

    private static Node compile(LootItemCondition condition, int depth) {
        // Nesting deeper than 16 levels is treated as unsupported.
        if (depth > 16) return null;
        if (condition instanceof LootItemEntityPropertyCondition c) {
            // Nodes receive only one entity, so conditions aimed at any other target cannot be
            // compiled.
            if (c.entityTarget() != LootContext.EntityTarget.THIS) return null;
            Optional<EntityPredicate> predicate = c.predicate();
            return new EntityProps(predicate.orElse(null));
        }
        if (condition instanceof InvertedLootItemCondition inverted) {
            LootItemCondition term = COMPAT.invertedTerm(inverted);
            Node inner = term == null ? null : compile(term, depth + 1);
            return inner == null ? null : new Not(inner);
        }
        if (condition instanceof AnyOfCondition || condition instanceof AllOfCondition) {
            // Both branches share the composite type; a null term list, or any single term that
            // fails to compile, makes the whole condition unsupported.
            List<LootItemCondition> terms = COMPAT.compositeTerms((CompositeLootItemCondition) condition);
            if (terms == null) return null;
            Node[] nodes = new Node[terms.size()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = compile(terms.get(i), depth + 1);
                if (nodes[i] == null) return null;
            }
            return condition instanceof AnyOfCondition ? new Any(nodes) : new All(nodes);
        }
        return null;
    }
}
