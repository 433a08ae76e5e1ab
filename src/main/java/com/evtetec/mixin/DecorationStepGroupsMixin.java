package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.evtetec.opt.StepGroups;

import java.util.stream.Collector;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Decoration step groups for {@link ChunkGenerator#applyBiomeDecoration}.
 *
 * <p>The result of the first {@code Stream.collect} in that method is cached in
 * {@link StepGroups} per structure registry and registry size, so later chunks
 * reuse it instead of collecting again.
 */
@Mixin(ChunkGenerator.class)
public abstract class DecorationStepGroupsMixin {

    /**
     * ordinal = 0 picks only the first collect in applyBiomeDecoration; require = 0 leaves vanilla
     * running if no match is found.
     */
    @WrapOperation(
            method = "applyBiomeDecoration",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/stream/Stream;collect(Ljava/util/stream/Collector;)Ljava/lang/Object;",
                    ordinal = 0),
            require = 0)
    private Object evteTec$stepGroups(
            final Stream<?> stream,
            final Collector<?, ?, ?> collector,
            final Operation<Object> original,
            @Local final Registry<Structure> structures) {
        // The registry size is part of the key, so a registry that grows or shrinks misses the
        // cache and is collected again.
        final int size = structures.size();
        final Object hit = StepGroups.get(structures, size);
        if (hit != null) return hit;
        // On a miss the vanilla collect runs and its result is stored and returned through put.
        return StepGroups.put(structures, size, original.call(stream, collector));
    }
}
