/*
 * Wraps the range-choice sampler's volume pass and offers its input, the half-open bounds and both
 * branch samplers to two alternative strategies in turn. Each strategy also gets a callback that
 * runs the original pass, and returns true once it has handled the volume; the first true ends the
 * call. Only when both return false does the original run here directly.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.RangeChoiceLazy;
import com.evtetec.terrain.v263.RangeChoiceSplit;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Tries the Y split ({@link RangeChoiceSplit}) first, then the lazy path
 * ({@link RangeChoiceLazy}), and falls back to vanilla's {@code sampleVolume} when neither
 * handles the volume.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/densityfunction/op/RangeChoiceFunction$Sampler")
public abstract class RangeChoiceYSplitMixin {

    /**
     * These shadowed final fields give read access to the sampler's configuration; their names
     * must match the target class or the mixin cannot bind them.
     */
    @Shadow @Final private DensitySampler input;
    @Shadow @Final private float minInclusive;
    @Shadow @Final private float maxExclusive;
    @Shadow @Final private DensitySampler whenInRange;
    @Shadow @Final private DensitySampler whenOutOfRange;

    @WrapMethod(method = "sampleVolume(Lnet/minecraft/world/level/levelgen/densityfunction/SamplerContext;"
            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;"
            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;)V", require = 0)
    private void evteTec$ySplit(SamplerContext context,
                                     DensityBuffer out, DensityVolume volume,
                                     Operation<Void> original) {
        // The split is tried first and is the only strategy that also receives this sampler
        // instance.
        if (RangeChoiceSplit.apply(this, context, out, volume, this.input, this.minInclusive,
                this.maxExclusive, this.whenInRange, this.whenOutOfRange,
                () -> original.call(context, out, volume))) return;
        // Reached only when the split declined; the lazy path gets the same inputs except the
        // sampler instance.
        if (RangeChoiceLazy.apply(context, out, volume, this.input, this.minInclusive,
                this.maxExclusive, this.whenInRange, this.whenOutOfRange,
                () -> original.call(context, out, volume))) return;
        // Both strategies declined, so vanilla fills the output volume as usual.
        original.call(context, out, volume);
    }
}
