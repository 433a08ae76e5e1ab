/*
 * Replaces the trilinear fill of one interpolation cell in InterpolatedFunction$Sampler with
 * direct writes into the output buffer's float array, but only while DensityBufferOps.active() is
 * true; otherwise it defers to the original fillCell. The cell is first clipped to the output
 * volume, then filled by one of three paths: a constant fill when all eight corners match, an
 * unrolled eight-sample y loop when the whole y span is covered, or a general stepped y loop.
 * After any path, DensityBufferOps.recordAndShouldCheck() may trigger evteTec$verifyCell. That
 * method snapshots the fast result, reruns the original over the live buffer and passes both to
 * DensityBufferOps.verifyCell.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.DensityBufferOps;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net/minecraft/world/level/levelgen/densityfunction/op/InterpolatedFunction$Sampler")
public abstract class InterpolatedCellFast263Mixin {

    /**
     * Cell width along x and z in samples, bounding the dx and dz ranges; for example, 4 gives
     * local offsets 0..3 before clipping.
     */
    @Shadow @Final private int cellSizeXz;
    @Shadow @Final private int cellSizeY;
    /**
     * Multiplied by a local offset to get the lerp fraction along x or z, as in az = dz *
     * cellSizeXzInv; cellSizeYInv plays the same role for the per-y step.
     */
    @Shadow @Final private float cellSizeXzInv;
    @Shadow @Final private float cellSizeYInv;

    /**
     * Verification for one fillCell over its bounded region: snapshot the fast-path
     * contents, run the reference fillCell live, then diff every lerped cell.
     */
    @Unique
    private void evteTec$verifyCell(float[] vals, int baseZ, int xStart, int yOff, int sizeX, int sizeY,
                                         int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                                         DensityBuffer outputBuffer, DensityVolume outputVolume,
                                         DensityVolume cornerVolume, int cx, int cy, int cz,
                                         float c000, float c100, float c010, float c110,
                                         float c001, float c101, float c011, float c111,
                                         Operation<Void> original) {
        // Bounds are inclusive, so each extent is max - min + 1; an empty extent returns before
        // the original runs, so the fast result is left unchecked.
        int dimX = maxX - minX + 1, dimY = maxY - minY + 1, dimZ = maxZ - minZ + 1;
        if (dimX <= 0 || dimY <= 0 || dimZ <= 0) return;
        // The snapshot is packed with z outermost, then x, and each x holds a contiguous run of
        // dimY values copied from the same rowIdx the fast path wrote.
        float[] snap = new float[dimX * dimY * dimZ];
        int p = 0;
        for (int dz = minZ; dz <= maxZ; dz++) {
            int rowIdx = ((baseZ + dz) * sizeX + xStart) * sizeY + yOff;
            for (int dx = minX; dx <= maxX; dx++) {
                System.arraycopy(vals, rowIdx, snap, p, dimY);
                p += dimY;
                rowIdx += sizeY;
            }
        }
        // The original fillCell writes its reference values over vals, so the snapshot is the only
        // remaining copy of the fast-path result to compare.
        original.call(outputBuffer, outputVolume, cornerVolume, cx, cy, cz,
            c000, c100, c010, c110, c001, c101, c011, c111);
        DensityBufferOps.verifyCell(snap, vals,
            baseZ, xStart, yOff, sizeX, sizeY, minX, maxX, dimY, minZ, maxZ);
    }

    @WrapMethod(method = "fillCell(Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;IIIFFFFFFFF)V", require = 0)
    private void evteTec$fillCellFast(DensityBuffer outputBuffer, DensityVolume outputVolume, DensityVolume cornerVolume,
                                           int cx, int cy, int cz,
                                           float c000, float c100, float c010, float c110,
                                           float c001, float c101, float c011, float c111,
                                           Operation<Void> original) {
        // With the fast path off, every call goes to the original unchanged.
        if (!DensityBufferOps.active()) {
            original.call(outputBuffer, outputVolume, cornerVolume, cx, cy, cz,
                c000, c100, c010, c110, c001, c101, c011, c111);
            return;
        }

        // Raw backing array of the buffer, read through the accessor mixin and indexed as ((z *
        // sizeX) + x) * sizeY + y relative to the output volume's minimum corner.
        final float[] vals = ((DensityBufferAccessor) (Object) outputBuffer).evteTec$values();
        // Per-axis offset of the cell's first block from the output volume's minimum; it is
        // negative when the cell starts before the volume.
        final int baseX = cornerVolume.blockX(cx) - outputVolume.minBlockX();
        final int baseY = cornerVolume.blockY(cy) - outputVolume.minBlockY();
        final int baseZ = cornerVolume.blockZ(cz) - outputVolume.minBlockZ();
        // Clips the local cell range to the volume: cellSizeXz 4, baseX -2 and sizeX 16 give minX
        // 2 and maxX min(4, 18) - 1 = 3, so only local x 2..3 (volume x 0..1) are written.
        final int minX = Math.max(0, -baseX);
        final int minY = Math.max(0, -baseY);
        final int minZ = Math.max(0, -baseZ);
        final int maxX = Math.min(this.cellSizeXz, outputVolume.sizeX() - baseX) - 1;
        final int maxY = Math.min(this.cellSizeY, outputVolume.sizeY() - baseY) - 1;
        final int maxZ = Math.min(this.cellSizeXz, outputVolume.sizeZ() - baseZ) - 1;

        // yOff and xStart are the first written volume coordinates, so each row index points at
        // the clipped start rather than the cell origin.
        final int yOff = baseY + minY;
        final int sizeX = outputVolume.sizeX();
        final int sizeY = outputVolume.sizeY();
        final int xStart = baseX + minX;

        // Constant cell (all 8 corners equal and finite): plain fill instead of interpolating.
        if (c000 == c100 && c000 == c010 && c000 == c110 && c000 == c001 && c000 == c101 && c000 == c011 && c000 == c111 && Float.isFinite(c000)) {
            // yLen is zero or negative when no y sample falls inside the volume, and the guard
            // keeps Arrays.fill from receiving a reversed range, which it rejects with an
            // exception.
            final int yLen = maxY - minY + 1;
            if (yLen > 0) {
                // Adding 0.0f turns -0.0 into 0.0.
                final float fillVal = c000 + 0.0f;
                for (int dz = minZ; dz <= maxZ; dz++) {
                    int rowIdx = ((baseZ + dz) * sizeX + xStart) * sizeY + yOff;
                    for (int dx = minX; dx <= maxX; dx++) {
                        Arrays.fill(vals, rowIdx, rowIdx + yLen, fillVal);
                        rowIdx += sizeY;
                    }
                }
            }
            if (DensityBufferOps.recordAndShouldCheck()) evteTec$verifyCell(vals, baseZ, xStart, yOff, sizeX, sizeY, minX, maxX, minY, maxY, minZ, maxZ, outputBuffer, outputVolume, cornerVolume, cx, cy, cz, c000, c100, c010, c110, c001, c101, c011, c111, original);
            return;
        }

        final float invXz = this.cellSizeXzInv;
        final float invY = this.cellSizeYInv;

        // In the whole-column path the y loop is unrolled for exactly eight writes at idx..idx+7,
        // and it is taken only when the clipped range is local y 0..7.
        if (minY == 0 && maxY == 7) {
            for (int dz = minZ; dz <= maxZ; dz++) {
                // Corners are blended along z first into four edge values, whose suffix gives x
                // then y, and then along x into v0 at y=0 and v1 at y=1.
                final float az = dz * invXz;
                final float z00 = Mth.lerp(az, c000, c001);
                final float z01 = Mth.lerp(az, c010, c011);
                final float z10 = Mth.lerp(az, c100, c101);
                final float z11 = Mth.lerp(az, c110, c111);

                int rowIdx = ((baseZ + dz) * sizeX + xStart) * sizeY + yOff;
                for (int dx = minX; dx <= maxX; dx++) {
                    final float ax = dx * invXz;
                    final float v0 = Mth.lerp(ax, z00, z10);
                    final float v1 = Mth.lerp(ax, z01, z11);
                    // Each y sample adds step to the previous one instead of doing a fresh lerp;
                    // for example, v0 0, v1 1 and invY 0.125 give 0, 0.125, and so on up to 0.875.
                    final float step = (v1 - v0) * invY;

                    float val = v0;
                    int idx = rowIdx;
                    // Adding sizeY moves to the next x column within the same z slice.
                    rowIdx += sizeY;
                    vals[idx] = val; val += step;
                    vals[idx + 1] = val; val += step;
                    vals[idx + 2] = val; val += step;
                    vals[idx + 3] = val; val += step;
                    vals[idx + 4] = val; val += step;
                    vals[idx + 5] = val; val += step;
                    vals[idx + 6] = val; val += step;
                    vals[idx + 7] = val;
                }
            }
            if (DensityBufferOps.recordAndShouldCheck()) evteTec$verifyCell(vals, baseZ, xStart, yOff, sizeX, sizeY, minX, maxX, minY, maxY, minZ, maxZ, outputBuffer, outputVolume, cornerVolume, cx, cy, cz, c000, c100, c010, c110, c001, c101, c011, c111, original);
            return;
        }

        // Partial y-range path: start value derived from minY, then stepped per y.
        for (int dz = minZ; dz <= maxZ; dz++) {
            final float az = dz * invXz;
            final float z00 = Mth.lerp(az, c000, c001);
            final float z01 = Mth.lerp(az, c010, c011);
            final float z10 = Mth.lerp(az, c100, c101);
            final float z11 = Mth.lerp(az, c110, c111);

            int rowIdx = ((baseZ + dz) * sizeX + xStart) * sizeY + yOff;
            for (int dx = minX; dx <= maxX; dx++) {
                final float ax = dx * invXz;
                final float v0 = Mth.lerp(ax, z00, z10);
                final float v1 = Mth.lerp(ax, z01, z11);
                final float step = (v1 - v0) * invY;

                // Starts at the first written y: minY 3 begins at v0 + 3 * step, which is what
                // three increments from v0 give in exact arithmetic.
                float val = v0 + step * minY;
                int idx = rowIdx;
                rowIdx += sizeY;
                for (int dy = minY; dy <= maxY; dy++) {
                    vals[idx++] = val; val += step;
                }
            }
        }
        // The general path ends with the same optional verification as the other two paths.
        if (DensityBufferOps.recordAndShouldCheck()) evteTec$verifyCell(vals, baseZ, xStart, yOff, sizeX, sizeY, minX, maxX, minY, maxY, minZ, maxZ, outputBuffer, outputVolume, cornerVolume, cx, cy, cz, c000, c100, c010, c110, c001, c101, c011, c111, original);
    }
}
