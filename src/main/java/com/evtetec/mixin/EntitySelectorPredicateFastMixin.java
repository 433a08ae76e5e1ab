package com.evtetec.mixin;

import com.evtetec.opt.FastLootPredicate;
import com.evtetec.opt.OmgOpt;

/**
 * Fast path for the {@code predicate=} selector option: the loot condition is
 * evaluated by a {@link FastLootPredicate} node instead of the vanilla loot
 * context. Conditions without a node stay with vanilla.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.commands.arguments.selector.options.EntitySelectorOptions.class)
public class EntitySelectorPredicateFastMixin {

	@org.spongepowered.asm.mixin.injection.Inject(
		method = "lambda$bootStrap$56(Lnet/minecraft/resources/ResourceKey;ZLnet/minecraft/world/entity/Entity;)Z",
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true, require = 0)
	private static void evteTec$fastPredicate(
		net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.predicates.LootItemCondition> id,
		boolean inverted,
		net.minecraft.world.entity.Entity entity,
		org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir)
	{
		if (!OmgOpt.predicateFast) return;
		// Client-side entities keep the vanilla path.
		if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel world)) return; // server-only
		// an unknown id is left to vanilla
		java.util.Optional<net.minecraft.world.level.storage.loot.predicates.LootItemCondition> condition =
			world.getServer().reloadableRegistries().lookup()
				.get(id).map(net.minecraft.core.Holder::value);
		// Returning without a value lets the vanilla lambda run, and it reports the unknown id.
		if (condition.isEmpty()) return;
		FastLootPredicate.Node node = FastLootPredicate.of(condition.get());
		// Conditions with no fast node are counted and left to vanilla.
		if (node == null) { OmgOpt.PRED_FALLBACK.incrementAndGet(); return; }
		boolean fast = node.test(world, entity);
		if (OmgOpt.predicateVerify) { // parity-test mode: run vanilla too, write a loud error on mismatch, return vanilla
			boolean vanilla = FastLootPredicate.vanilla(world, entity, condition.get());
			OmgOpt.PRED_VERIFIED.incrementAndGet();
			if (vanilla != fast) {
				OmgOpt.PRED_MISMATCH.incrementAndGet();
				OmgOpt.predicateFast = false; // one divergence = switch OFF for the whole session
				com.evtetec.EvteTecOptimization.LOGGER.error(
					"[Structure OMG] predicate fast path DIFFERS from vanilla for {} on {} (fast {}, vanilla {}) - switched OFF",
					id, entity, fast, vanilla);
			}
			// In verify mode the vanilla answer is always returned, even when both results match.
			cir.setReturnValue(inverted ^ vanilla);
			return;
		}
		OmgOpt.PRED_FAST.incrementAndGet();
		// The inverted flag flips the result, matching the vanilla predicate= handling of !.
		cir.setReturnValue(inverted ^ fast);
	}
}
