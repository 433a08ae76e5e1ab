package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.BiomeDepthGroups;

import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;

/** Turns on the bulk biome-column scope of {@link BiomeDepthGroups} for the duration of the
 * chunk's full biome fill, when enabled; the fill itself is the game's. */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessBiomeFillMixin {

    @WrapMethod(method = "fillBiomesFromNoise", require = 0)
    private void evteTec$bulkColumns(BiomeResolver resolver, Climate.Sampler sampler,
        Operation<Void> original) {
        // When bulk columns are off, the fill runs with no scope change.
        if (!BiomeDepthGroups.BULK_COLUMNS) {
            original.call(resolver, sampler);
            return;
        }
        // The finally block resets the scope even if the fill throws, so it never leaks into later
        // biome work on this thread.
        BiomeDepthGroups.bulk(true);
        try {
            original.call(resolver, sampler);
        } finally {
            BiomeDepthGroups.bulk(false);
        }
    }
}
