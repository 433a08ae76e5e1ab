/*
 * Wraps both surfaceLevel(x, z) and maxSurfaceLevel of the noise-based aquifer. Each is forwarded
 * to SurfaceMacroTileCache263 together with the aquifer's surface sampler, its surface-level map
 * and a supplier for the original call. Both wrappers pass the same two field instances.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.SurfaceMacroTileCache263;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * The two surface memos. The cache logic lives in {@link SurfaceMacroTileCache263}; here is only
 * the seam, with the original call as the fallback.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/Aquifer$NoiseBasedAquifer")
public abstract class AquiferSurfaceTileMixin {
    @Shadow @Final private DensitySampler.Bound surfaceLevel;
    @Shadow @Final private Long2IntMap surfaceLevelCache;

    @WrapMethod(method = "surfaceLevel(II)I", require = 0)
    private int evteTec$surfaceLevel(int x, int z, Operation<Integer> original) {
        // The supplier captures x and z, so a fallback recomputes this exact column.
        return SurfaceMacroTileCache263.surfaceLevel(surfaceLevel, surfaceLevelCache, x, z,
                () -> original.call(x, z));
    }

    /**
     * AquiferSurfaceLevelMixin wraps this method too. When both apply, the outer wrapper's
     * original.call goes through the inner wrapper before reaching the game's code.
     */
    @WrapMethod(method = "maxSurfaceLevel(IIII)I", require = 0)
    private int evteTec$maxSurfaceLevel(int fromX, int fromZ, int toX, int toZ,
            Operation<Integer> original) {
        return SurfaceMacroTileCache263.maxSurfaceLevel(surfaceLevel, surfaceLevelCache,
                fromX, fromZ, toX, toZ, () -> original.call(fromX, fromZ, toX, toZ));
    }
}
