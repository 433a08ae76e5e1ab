/*
 * Times each fillArray call of the noise interpolator and reports the elapsed nanoseconds to
 * NoiseCellCensus.fill under the interpolator's corner index, but only while NoiseCellCensus.ON is
 * set. The index is looked up once through the owning chunk, viewed as a CornerChunkView, and kept
 * in a per-interpolator field. With the census off, the call passes straight through.
 */
package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.CornerChunkView;
import com.evtetec.terrain.NoiseCellCensus;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Census of the interpolators' {@code fillArray} calls: when {@link NoiseCellCensus#ON} is set,
 * each call is timed and reported under the interpolator's corner index. Original call
 * semantics are preserved.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator")
public abstract class NoiseInterpolatorCensusMixin {

    @Shadow
    @Final
    NoiseChunk this$0;

    /**
     * -2 means the index has not been looked up yet; any other value is a cached result of
     * evteTec$cornerIndex.
     */
    @Unique
    private int evteTec$censusIndex = -2;

    @WrapMethod(method = "fillArray", require = 0)
    private void evteTec$censusFill(final double[] output,
                                         final DensityFunction.ContextProvider provider,
                                         final Operation<Void> original) {
        if (!NoiseCellCensus.ON) {
            original.call(output, provider);
            return;
        }
        final long t = System.nanoTime();
        original.call(output, provider);
        // The timing covers only the wrapped call, because the index lookup below runs after dt is
        // taken.
        final long dt = System.nanoTime() - t;
        int idx = evteTec$censusIndex;
        if (idx == -2) {
            idx = ((CornerChunkView) this$0).evteTec$cornerIndex(this);
            evteTec$censusIndex = idx;
        }
        NoiseCellCensus.fill(idx, dt);
    }
}
