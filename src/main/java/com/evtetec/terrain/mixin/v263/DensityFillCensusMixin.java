package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.DensityCensus;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Census hook on {@code DensitySampler.Bound.sampleVolume}: chunk-shaped volumes are timed and
 * handed to {@link DensityCensus}; all other volumes pass through unchanged. The fill itself
 * always runs unchanged, and a failure in the recorder is swallowed so it never affects the fill.
 */
@Mixin(DensitySampler.Bound.class)
public abstract class DensityFillCensusMixin {

    @WrapMethod(method = "sampleVolume(Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;)V",
            require = 0)
    private void evteTec$census(DensityBuffer out, DensityVolume volume,
                                     Operation<Void> orig) {
        // Only chunk-shaped volumes are timed and recorded; others skip the clock reads entirely.
        if (!DensityCensus.chunkShaped(volume)) {
            orig.call(out, volume);
            return;
        }
        // Timing covers only the original fill, not the recording below.
        long start = System.nanoTime();
        orig.call(out, volume);
        // Elapsed is in nanoseconds from a monotonic clock.
        long elapsed = System.nanoTime() - start;
        // Recording happens after the fill completes, so the buffer holds the filled values.
        try {
            DensityCensus.record(out, volume, elapsed);
        } catch (RuntimeException ignored) {}
    }
}
