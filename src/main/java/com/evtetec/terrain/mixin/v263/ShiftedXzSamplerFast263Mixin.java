/*
 * Replaces the shifted-xz volume sampling with a loop that evaluates the noise once per run of
 * equal shift pairs down each column. With a zero yScale the noise y input is always 0.0, so equal
 * shifts mean equal inputs. Every other case defers to the stock method. The output buffer first
 * holds shift-x values and is overwritten in place with noise, so each slot's shift must be read
 * before that slot is written.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.synth.Noise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Per-column fast path for {@code NoiseFunction$ShiftedXzSampler#sampleVolume} when {@code yScale == 0}.
 * The x-shift is sampled into the output buffer and the z-shift into a scoped buffer; within each column the
 * noise is only re-evaluated when the shift pair changes from the previous y, otherwise the previous value is reused.
 */
@Mixin(
        targets =
                "net/minecraft/world/level/levelgen/densityfunction/generator/NoiseFunction$ShiftedXzSampler")
public abstract class ShiftedXzSamplerFast263Mixin {
    /**
     * Density sampled per block whose value offsets the x input of the noise.
     */
    @Shadow @Final private DensitySampler shiftX;

    /**
     * Density sampled per block whose value offsets the z input of the noise.
     */
    @Shadow @Final private DensitySampler shiftZ;

    @Shadow @Final private Noise noise;

    @Shadow @Final private double xzScale;

    /**
     * Only exactly zero takes the fast path; any other value defers to the stock method.
     */
    @Shadow @Final private double yScale;

    /**
     * require = 0 lets the mixin load even if sampleVolume cannot be found.
     */
    @WrapMethod(method = "sampleVolume", require = 0)
    private void evteTec$sampleVolumeFast(
            SamplerContext context,
            DensityBuffer output,
            DensityVolume volume,
            Operation<Void> original) {
        int sizeY = volume.sizeY();
        // A column of a single y has nothing to reuse, so it also goes to the stock path.
        if (yScale != 0D || sizeY <= 1) {
            original.call(context, output, volume);
            return;
        }
        int sizeX = volume.sizeX();
        int sizeZ = volume.sizeZ();
        // An empty volume produces nothing, and returning here avoids sampling and acquiring a
        // buffer.
        if (sizeX <= 0 || sizeZ <= 0) {
            return;
        }
        // Shift X is sampled straight into the output buffer.
        shiftX.sampleVolume(context, output, volume);
        // try-with-resources releases the scoped buffer on exit, even if sampling throws.
        try (ScopedDensityBuffer zBuffer = context.acquireBuffer(volume)) {
            shiftZ.sampleVolume(context, zBuffer, volume);
            // idx walks both arrays with y varying fastest, then x, then z, and assumes the
            // buffers share that layout.
            float[] outValues = ((DensityBufferAccessor) output).evteTec$values();
            float[] zValues = ((DensityBufferAccessor) zBuffer).evteTec$values();
            Noise n = noise;
            double sc = xzScale;
            int idx = 0;
            for (int iz = 0; iz < sizeZ; iz++) {
                // Block coordinates are scaled once per z row and once per x column rather than
                // once per sample.
                double wz = volume.blockZ(iz) * sc;
                for (int ix = 0; ix < sizeX; ix++) {
                    double wx = volume.blockX(ix) * sc;
                    // The first y of each column always evaluates the noise, and its shift pair
                    // becomes the reference for comparison.
                    float sx0 = outValues[idx];
                    float sz0 = zValues[idx];
                    float v0 = n.get(wx + sx0, 0.0D, wz + sz0);
                    outValues[idx++] = v0;
                    for (int iy = 1; iy < sizeY; iy++) {
                        float sx = outValues[idx];
                        float sz = zValues[idx];
                        // Equal floats give an identical noise input. For example, shifts (0.5,
                        // -1.25) at y 0 and y 1 reuse v0. NaN shifts never compare equal and are
                        // always re-evaluated.
                        if (sx == sx0 && sz == sz0) {
                            outValues[idx++] = v0;
                        } else {
                            // The new pair replaces the reference, so only consecutive equal pairs
                            // are reused, never older ones.
                            sx0 = sx;
                            sz0 = sz;
                            v0 = n.get(wx + sx, 0.0D, wz + sz);
                            outValues[idx++] = v0;
                        }
                    }
                }
            }
        }
    }
}
