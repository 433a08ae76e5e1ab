/*
 * Wraps the tree-search call inside Biolith's TerraBlender compat classes. @Pseudo and require = 0
 * let this apply only where those classes exist. BiolithColumns.findTreeNoLambda chooses one of
 * three paths: null runs the real search, a stored result is returned as is, and the NEED_VERIFY
 * sentinel runs the real search and hands it to BiolithColumns.verifyTree, whose result is
 * returned.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.terrain.v263.BiolithColumns;
import com.terraformersmc.biolith.api.biome.BiolithFittestNodes;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Answers the search-tree lookup inside Biolith's TerraBlender compat from {@link BiolithColumns}
 * when it has a result, and falls through to the real search otherwise.
 */
@Pseudo
@Mixin(targets = {"com/terraformersmc/biolith/impl/compat/TerraBlenderCompatForge",
	"com/terraformersmc/biolith/impl/compat/TerraBlenderCompatNeoForge",
	"com/terraformersmc/biolith/impl/compat/TerraBlenderCompatFabric"})
public abstract class BiolithTerraBlenderColumnsMixin {

	// The target is the search call itself, so the rest of getBiome still runs on whatever node
	// set this returns.
	@WrapOperation(method = "getBiome(IIILnet/minecraft/world/level/biome/Climate$TargetPoint;Lnet/minecraft/world/level/biome/Climate$ParameterList;)Lcom/terraformersmc/biolith/api/biome/BiolithFittestNodes;",
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/biome/Climate$RTree;biolith$searchTreeGet(Lnet/minecraft/world/level/biome/Climate$TargetPoint;Lnet/minecraft/world/level/biome/Climate$DistanceMetric;)Lcom/terraformersmc/biolith/api/biome/BiolithFittestNodes;"),
		require = 0)
	private BiolithFittestNodes<?> evteTec$treeSearch(@Coerce final Object tree,
	                                                      final Climate.TargetPoint point,
	                                                      @Coerce final Object metric,
	                                                      final Operation<BiolithFittestNodes<?>> original) {
		// The tree and metric arrive as Object because of @Coerce and are passed back to original
		// unchanged.
		final Object cached = BiolithColumns.findTreeNoLambda(point, tree);
		if (cached == null) return original.call(tree, point, metric);
		// NEED_VERIFY is compared by identity, so only that exact sentinel object selects this
		// path.
		if (cached == BiolithColumns.NEED_VERIFY) {
			// Run the real search and let BiolithColumns check its answer against it.
			final BiolithFittestNodes<?> fat;
			try {
				fat = original.call(tree, point, metric);
			} catch (Throwable t) {
				// abortVerify runs before the throwable is rethrown, so a failed search ends the
				// pending check in BiolithColumns rather than leaving it open.
				BiolithColumns.abortVerify();
				throw t;
			}
			// The caller receives whatever verifyTree returns, not fat directly.
			return (BiolithFittestNodes<?>) BiolithColumns.verifyTree(fat);
		}
		// Any other non-null result skips the tree search entirely.
		return (BiolithFittestNodes<?>) cached;
	}
}
