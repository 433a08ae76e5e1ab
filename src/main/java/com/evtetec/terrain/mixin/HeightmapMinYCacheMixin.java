package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caches the owning chunk's minimum Y when a {@code Heightmap} is constructed, so the
 * {@code ChunkAccess.getMinY()} calls inside {@code getFirstAvailable}, {@code setHeight} and
 * {@code update} return the cached value instead of asking the chunk again. Without a cached
 * value the original call runs.
 */
@Mixin(net.minecraft.world.level.levelgen.Heightmap.class)
public abstract class HeightmapMinYCacheMixin {
    /**
     * Holds the chunk's minimum Y read once at construction; only meaningful while the flag below
     * is true.
     */
    @Unique private int evteTec$minY;
    /**
     * Stays false when the constructor got a null chunk, so the wrapped calls fall through to the
     * original getMinY.
     */
    @Unique private boolean evteTec$minYSet;

    @Inject(method = "<init>(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/Heightmap$Types;)V",
            at = @At("RETURN"), require = 0)
    private void evteTec$cacheMinY(
            final net.minecraft.world.level.chunk.ChunkAccess chunk,
            final net.minecraft.world.level.levelgen.Heightmap.Types type,
            final CallbackInfo ci) {
        // A null chunk leaves the cache unset rather than failing construction.
        if (chunk != null) {
            this.evteTec$minY = chunk.getMinY();
            this.evteTec$minYSet = true;
        }
    }

    @WrapOperation(
            method = {"getFirstAvailable(I)I", "setHeight(III)V", "update(IIILnet/minecraft/world/level/block/state/BlockState;)Z"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getMinY()I"),
            require = 0)
    private int evteTec$fastMinY(
            final net.minecraft.world.level.chunk.ChunkAccess instance,
            final Operation<Integer> original) {
        // Returns the value cached at construction, so a chunk whose minimum Y changed afterwards
        // would not be seen here.
        return this.evteTec$minYSet ? this.evteTec$minY : original.call(instance);
    }
}
