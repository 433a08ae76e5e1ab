/*
 * Wraps BiomeManager.getBiome so that, whenever BiomeFiddleCache reports usable, the lookup goes
 * through the cache with this manager's zoom seed and a fallback that runs the original call.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.BiomeFiddleCache;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Routes {@link BiomeManager#getBiome(int, int, int)} through {@link BiomeFiddleCache} when it is
 * usable, with the original lookup as the fallback.
 */
@Mixin(BiomeManager.class)
public abstract class BiomeFiddleCacheMixin {

	/**
	 * The manager's own zoom seed, handed to the cache together with the coordinates.
	 */
	@Shadow @Final private long biomeZoomSeed;

	@WrapMethod(method = "getBiome(III)Lnet/minecraft/core/Holder;", require = 0)
	private Holder<Biome> evteTec$getBiome(final int x, final int y, final int z,
	                                          final Operation<Holder<Biome>> original) {
		// An unusable cache sends the lookup straight to the original, with no cache involvement.
		if (!BiomeFiddleCache.usable()) return original.call(x, y, z);
		// The lambda captures the same x, y and z, so any fallback the cache triggers repeats the
		// exact original lookup.
		return BiomeFiddleCache.getBiome((BiomeManager) (Object) this, this.biomeZoomSeed,
			x, y, z, () -> original.call(x, y, z));
	}
}
