package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.universal.StructureCallerContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Brackets {@link StructureStart#placeInChunk} in {@link StructureCallerContext} so code running
 * inside it knows it is part of structure placement.
 */
@Mixin(StructureStart.class)
public class StructureCallerContextMixin {

    /**
     * No require = 0 here: if placeInChunk cannot be matched, applying this mixin fails.
     */
    @WrapMethod(method = "placeInChunk")
    private void evteTec$wrapPlaceInChunk(
            WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, Operation<Void> original) {
        // Entered before the call and exited in finally, so a throwing placement still leaves the
        // context balanced.
        StructureCallerContext.enterStructure();
        try {
            original.call(level, structureManager, generator, random, box, chunkPos);
        } finally {
            StructureCallerContext.exitStructure();
        }
    }
}
