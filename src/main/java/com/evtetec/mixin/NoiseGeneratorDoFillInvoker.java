/*
 * Exposes NoiseBasedChunkGenerator's doFill through a generated invoker, so code can run the block
 * fill for one chunk directly, with minY and blockCount chosen by the caller.
 */
package com.evtetec.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for NoiseBasedChunkGenerator's doFill method.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseGeneratorDoFillInvoker {

    /**
     * Arguments reach doFill in the order declared here, with structureManager before randomState,
     * which is not fillFromNoise's order.
     */
    @Invoker("doFill")
    ChunkAccess evteTec$doFill(final Blender blender, final StructureManager structureManager, final RandomState randomState, final ChunkAccess chunk, final int minY, final int blockCount);
}
