/*
 * Wraps maxSurfaceLevel of the noise-based aquifer and returns whatever
 * SurfaceLevelCache.maxSurfaceLevel gives for the same rectangle. It passes the aquifer's surface
 * sampler, its surface-level map and a supplier that runs the original method. With require = 0,
 * the wrapper simply does not apply when that method is not found.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.SurfaceLevelCache;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Routes {@code maxSurfaceLevel} through {@link SurfaceLevelCache}, which falls back to the
 * original call. {@code @WrapMethod} so a stacked wrapper composes cleanly.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/Aquifer$NoiseBasedAquifer")
public abstract class AquiferSurfaceLevelMixin {
  @Shadow @Final private DensitySampler.Bound surfaceLevel;
  @Shadow @Final private Long2IntMap surfaceLevelCache;

  @WrapMethod(method = "maxSurfaceLevel(IIII)I", require = 0)
  private int evteTec$maxSurfaceLevel(int fromX, int fromZ, int toX, int toZ,
      Operation<Integer> original) {
    // The lambda captures all four coordinates, so the fallback reruns exactly this query.
    return SurfaceLevelCache.maxSurfaceLevel(surfaceLevel, surfaceLevelCache, fromX, fromZ, toX, toZ,
        () -> original.call(fromX, fromZ, toX, toZ));
  }
}
