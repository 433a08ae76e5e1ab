/*
 * Wraps an entity predicate that names a loot condition by id, and answers from a
 * FastLootPredicate node when one can be built. It falls back to the wrapped vanilla predicate
 * when the option is off, the entity is not in a ServerLevel, the id resolves to nothing, or no
 * node can be built. With verification on, the fast and vanilla results are compared, and one
 * mismatch switches the fast path off for every instance.
 */
package com.evtetec.compat.selector;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.FastLootPredicate;
import com.evtetec.opt.OmgOpt;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class EvteTecFastLootPredicate implements Predicate<Entity> {
    private final Predicate<Entity> vanilla;
    private final ResourceLocation id;
    /**
     * Applied by XOR only on the fast and verified paths; results from the vanilla fallback are
     * returned as they are.
     */
    private final boolean inverted;

    public EvteTecFastLootPredicate(Predicate<Entity> vanilla, ResourceLocation id, boolean inverted) {
        this.vanilla = vanilla;
        this.id = id;
        this.inverted = inverted;
    }

    @Override
    public boolean test(Entity entity) {
        if (!OmgOpt.predicateFast || !(entity.m_9236_() instanceof ServerLevel level)) {
            return vanilla.test(entity);
        }
        // The condition is looked up on every call rather than cached in this object.
        LootItemCondition condition = level.m_7654_().m_278653_()
            .m_278789_(LootDataType.f_278407_, id);
        if (condition == null) return vanilla.test(entity);
        FastLootPredicate.Node node = FastLootPredicate.of(condition);
        if (node == null) {
            // This counts only the no-node case; a missing condition falls back without counting.
            OmgOpt.PRED_FALLBACK.incrementAndGet();
            return vanilla.test(entity);
        }
        boolean fast = node.test(level, entity);
        // In verify mode the vanilla result is returned even when both agree; the fast result only
        // decides whether the switch-off fires.
        if (OmgOpt.predicateVerify) {
            boolean game = FastLootPredicate.vanilla(level, entity, condition);
            OmgOpt.PRED_VERIFIED.incrementAndGet();
            if (game != fast) {
                OmgOpt.PRED_MISMATCH.incrementAndGet();
                // Clearing the shared flag sends every later test, in any instance, down the
                // vanilla branch at the top.
                OmgOpt.predicateFast = false;
                EvteTecOptimization.LOGGER.error(
                    "[Structure OMG] predicate fast path DIFFERS from vanilla for {} on {} (fast {}, vanilla {}) - switched OFF",
                    id, entity, fast, game);
            }
            return inverted ^ game;
        }
        OmgOpt.PRED_FAST.incrementAndGet();
        // E.g. fast = true with inverted = true returns false.
        return inverted ^ fast;
    }
}
