package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.StartPrefetcher;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Terrain-noise prefetch: for a ProtoChunk with an empty blender, requests the prefetched noise
 * result and, when one is ready, transplants it into the chunk instead of running fillFromNoise.
 * Referee calls run the normal fill and compare its result against the prefetched one; any error
 * switches the prefetcher off and falls back to the normal fill.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorNoisePrefetchMixin {

    @WrapMethod(method = "fillFromNoise", require = 0)
    private CompletableFuture<ChunkAccess> evteTec$noisePrefetch(
            Blender blender, RandomState randomState, StructureManager structureManager,
            ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> original) {
        // Prefetching is only used for a ProtoChunk with an empty, non-null blender. Helper
        // threads always run the normal fill, so a prefetch never calls itself.
        if (OmgOpt.terrainNoisePrefetch && OmgOpt.structureStartPrefetch && StartPrefetcher.usable()
                && !StartPrefetcher.isHelper() && chunk instanceof ProtoChunk && blender != null
                && blender.isEmpty()) {
            StartPrefetcher.NoiseResult stored;
            try {
                StartPrefetcher.requestNoise(randomState, chunk.getPos().x(), chunk.getPos().z());
                stored = StartPrefetcher.takeNoise(randomState, chunk);
            } catch (final Throwable t) {
                // After any failure the prefetcher is switched off for good, and this chunk falls
                // back to the normal fill below.
                StartPrefetcher.switchOff(t.toString());
                stored = null;
            }
            if (stored != null) {
                // On a referee call the prefetched result is only compared against the normal
                // fill's result and is never transplanted.
                if (StartPrefetcher.takeNoiseReferee()) {
                    final StartPrefetcher.NoiseResult expected = stored;
                    return original.call(blender, randomState, structureManager, chunk)
                            .thenApply((Function<ChunkAccess, ChunkAccess>) done -> {
                                StartPrefetcher.compareNoise(done, expected);
                                return done;
                            });
                }
                // Returning an already-completed future means fillFromNoise's async work is
                // skipped entirely for this chunk.
                StartPrefetcher.transplantNoise(chunk, stored);
                return CompletableFuture.completedFuture(chunk);
            }
        }
        return original.call(blender, randomState, structureManager, chunk);
    }
}
