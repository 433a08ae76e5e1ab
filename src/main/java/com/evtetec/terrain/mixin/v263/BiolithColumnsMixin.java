/*
 * Puts a HEAD hook on Biolith's vanilla-compat biome lookup, which answers from BiolithColumns
 * whenever it returns an entry and otherwise lets the real lookup run.
 */
package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.BiolithColumns;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Answers Biolith's vanilla-compat biome lookup from {@link BiolithColumns} when it has a result. */
@Mixin(targets = "com/terraformersmc/biolith/impl/compat/VanillaCompat")
public abstract class BiolithColumnsMixin {

	/**
	 * A cancellable HEAD inject with require = 0; the callback is typed as Object so the hook does
	 * not name the return type.
	 */
	@Inject(method = "getBiome(Lnet/minecraft/world/level/biome/Climate$TargetPoint;Lnet/minecraft/world/level/biome/Climate$ParameterList;)Lcom/terraformersmc/biolith/api/biome/BiolithFittestNodes;",
		at = @At("HEAD"), cancellable = true, require = 0)
	private static void evteTec$columns(final Climate.TargetPoint point,
	                                         final Climate.ParameterList<?> list,
	                                         final CallbackInfoReturnable<Object> cir) {
		final Object hit = BiolithColumns.find(point, list);
		// Setting a return value cancels the method; a null result leaves cir untouched, so the
		// original lookup proceeds.
		if (hit != null) cir.setReturnValue(hit);
	}
}
