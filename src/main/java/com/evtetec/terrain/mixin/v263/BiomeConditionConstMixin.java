package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.v263.RulePrune;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.condition.BiomeCondition;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Biome-material condition folding: when the possible biomes decide the condition, the compiled
 * evaluator is replaced by a constant, but only if the game folded it to the same constant.
 */
@Mixin(BiomeCondition.class)
public abstract class BiomeConditionConstMixin {

	@WrapMethod(method = "compile", require = 0)
	private ConditionEvaluator evteTec$compile(final MaterialRuleContext context,
	                                                final Operation<ConditionEvaluator> original) {
		// The game's evaluator is always built first. Every path that does not fold returns it,
		// including the error path.
		final ConditionEvaluator game = original.call(context);
		if (!RulePrune.condensing()) return game;

		try {
			final Set<Holder<Biome>> possible = context.possibleBiomes();
			// With no possible-biome set there is nothing to decide on, so the game's evaluator
			// stands.
			if (possible == null) return game;

			final HolderSet<Biome> biomes = ((BiomeCondition) (Object) this).biomes();
			Boolean decided = RulePrune.decideBiome(biomes, biomes::contains, possible);
			if (decided != null && RulePrune.PLANT_BIOME && TerrainOpt.RULE_FOLDED.sum() == 0L) {
				// PLANT_BIOME flips the decision while nothing has been folded yet; the comparison
				// with the game's evaluator below must then report it.
				decided = !decided;
			}

			// Only the game's lazy evaluator and its constant lambda are understood; any other
			// evaluator class is left alone.
			final boolean gameLazy = game instanceof MaterialRuleContext.LazyYCondition;
			// Constant evaluators are recognised only by the lambda class name prefix. A change in
			// how the game names its lambdas makes every evaluator count as foreign.
			final boolean gameConstant = !gameLazy
				&& game.getClass().getName().startsWith(
					"net.minecraft.world.level.levelgen.material.condition.BiomeCondition$$Lambda");

			if (!gameLazy && !gameConstant) {
				RulePrune.yieldToForeign(game.getClass().getName());
				return game;
			}

			// An undecided condition against a constant from the game is still reported, but the
			// game's evaluator is kept.
			if (decided == null) {
				if (gameConstant) {
					RulePrune.mismatch("biome condition: the game folded it, the pruning did not; game evaluator "
						+ game.getClass().getName() + ", possibleBiomes " + possible.size());
				}
				return game;
			}

			// The fold happens only when the game produced a constant with the same value, so the
			// replacement never changes the result.
			if (!gameConstant || (game.test() != decided)) {
				RulePrune.mismatch("biome condition: the pruning decided " + decided
					+ ", the game did not fold it to that");
				return game;
			}
			TerrainOpt.RULE_FOLDED.increment();
			return RulePrune.Const.of(decided);
		} catch (Throwable t) {
			// Any failure keeps the game's evaluator, so folding can only be skipped and never
			// breaks compilation.
			TerrainOpt.failOpen("biome condition folding", t);
			return game;
		}
	}
}
