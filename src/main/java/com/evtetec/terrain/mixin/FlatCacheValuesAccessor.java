package com.evtetec.terrain.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@code values} array of {@code NoiseChunk.FlatCache}.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/NoiseChunk$FlatCache")
public interface FlatCacheValuesAccessor {

    /**
     * Returns the array itself, not a copy, so writes change the cache's contents.
     */
    @Accessor("values")
    double[] evteTec$values();
}
