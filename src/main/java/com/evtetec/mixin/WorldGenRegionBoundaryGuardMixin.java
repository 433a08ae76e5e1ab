/*
 * When OmgOpt.c2meRegionBoundaryGuard is on, block-state and height reads on a world-gen region
 * are intercepted if they fall in a chunk beyond the write radius that is either absent from the
 * region's cache or not yet at CARVERS status. Such reads get a placeholder instead of reaching
 * the normal lookup: air for getBlockState and the region's minimum Y for getHeight. Each
 * placeholder answer increments OmgOpt.C2ME_REGION_GUARD_ANSWERS.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionBoundaryGuardMixin {
    @Shadow
    @Final
    private int writeRadius;

    @Shadow
    @Final
    private int centerChunkX;

    @Shadow
    @Final
    private int centerChunkZ;

    @Shadow
    @Final
    private StaticCache2D<GenerationChunkHolder> cache;

    @Shadow
    public abstract int getMinY();

    @Unique
    private boolean omg$isOutsideWriteZone(int chunkX, int chunkZ) {
        // Square (per-axis) distance check, for example with a center of 10 and a radius of 1:
        // chunk 12 is outside because 2 > 1, and chunk 11 is inside.
        return Math.abs(this.centerChunkX - chunkX) > this.writeRadius
                || Math.abs(this.centerChunkZ - chunkZ) > this.writeRadius;
    }

    @Unique
    private boolean omg$isUnreadyOrMissing(int chunkX, int chunkZ) {
        // Any exception while inspecting the cache makes this return false, so the guard stands
        // aside and the original lookup runs.
        try {
            if (this.cache == null || !this.cache.contains(chunkX, chunkZ)) {
                return true;
            }

            GenerationChunkHolder chunkHolder = this.cache.get(chunkX, chunkZ);
            if (chunkHolder == null) {
                return true;
            }

            var latestStatus = chunkHolder.getLatestStatus();
            // A holder with no status yet counts as unready, the same as one still before CARVERS.
            return latestStatus == null || latestStatus.isBefore(ChunkStatus.CARVERS);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Inject(method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true, require = 0)
    private void omg$guardGetBlockState(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        if (!OmgOpt.c2meRegionBoundaryGuard || pos == null) {
            return;
        }

        // Arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk -1, not
        // chunk 0.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;

        // Reads outside the write zone from chunks that are missing or not yet carved answer air.
        if (omg$isOutsideWriteZone(chunkX, chunkZ) && omg$isUnreadyOrMissing(chunkX, chunkZ)) {
            OmgOpt.C2ME_REGION_GUARD_ANSWERS.incrementAndGet();
            // Setting a return value on this cancellable callback skips the original getBlockState
            // body.
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    @Inject(method = "getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void omg$guardGetHeight(Heightmap.Types types, int x, int z, CallbackInfoReturnable<Integer> cir) {
        if (!OmgOpt.c2meRegionBoundaryGuard) {
            return;
        }

        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        if (omg$isOutsideWriteZone(chunkX, chunkZ) && omg$isUnreadyOrMissing(chunkX, chunkZ)) {
            OmgOpt.C2ME_REGION_GUARD_ANSWERS.incrementAndGet();
            // The region's minimum Y stands in for the height, as if the column were empty.
            cir.setReturnValue(this.getMinY());
        }
    }
}
