/*
 * Replaces the getter built by getDensitiesInChunk when caching is requested and DensityBufferOps
 * is active. A unit-step expected volume is sampled once into a fresh buffer, and the returned
 * lambda indexes that array at the context's current block position. Volumes with other steps go
 * to the original, a volume whose samples are all equal gets a constant getter, and positions
 * outside the volume are sampled one at a time through the bound sampler.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.DensityBufferOps;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Terrain pass 263 — {@code MaterialRuleContext.getDensitiesInChunk} with the density cache
 * enabled and a unit-step expected volume: the whole volume is sampled once into an unpooled
 * buffer and the returned getter reads that array directly (or returns a single constant when all
 * samples are equal). Positions outside the volume are sampled through the bound sampler.
 */
@Mixin(MaterialRuleContext.class)
public abstract class MaterialRuleContextFast263Mixin {

    @Shadow
    @Final
    private DensitySamplerSet densitySamplers;
    @Shadow
    @Final
    private DensityVolume expectedVolume;

    @WrapMethod(method = "getDensitiesInChunk", require = 0)
    private MaterialRules.DensityGetter evteTec$fastDensityGetter(
            DensityFunction densityFunction,
            boolean useDensityCache,
            Operation<MaterialRules.DensityGetter> original) {
        if (!useDensityCache || !DensityBufferOps.active()) {
            return original.call(densityFunction, useDensityCache);
        }
        var vol = this.expectedVolume;
        // The array index math below assumes one sample per block on every axis.
        if (vol.stepBlockX() != 1 || vol.stepBlockY() != 1 || vol.stepBlockZ() != 1) {
            return original.call(densityFunction, true);
        }
        DensitySampler.Bound bound = this.densitySamplers.get(densityFunction);
        int size = vol.size();
        final DensityBuffer buffer = DensityBuffer.createUnpooled(size);
        bound.sampleVolume(buffer, vol);
        final float[] values = ((DensityBufferAccessor) (Object) buffer).evteTec$values();
        final int minBX = vol.minBlockX(), minBY = vol.minBlockY(), minBZ = vol.minBlockZ();
        int sizeX = vol.sizeX(), sizeY = vol.sizeY(), sizeZ = vol.sizeZ();
        final int FsizeX = sizeX, FsizeY = sizeY, FsizeZ = sizeZ;
        // The getters read the context's position through the accessor on each call, so they
        // follow later position changes.
        final MaterialRuleContextAccess A = (MaterialRuleContextAccess) (Object) this;
        if (size > 0) {
            // a volume whose samples are all bit-identical collapses to a constant getter
            float v0 = values[0];
            // Raw bits are compared, so -0.0 against 0.0, or differing NaNs, rule out the constant
            // getter.
            int b0 = Float.floatToRawIntBits(v0);
            boolean constant = true;
            for (int i = 1; i < size; i++) {
                if (Float.floatToRawIntBits(values[i]) != b0) {
                    constant = false;
                    break;
                }
            }
            if (constant) {
                return () -> {
                    int ix = A.evteTec$blockX() - minBX;
                    int iy = A.evteTec$blockY() - minBY;
                    int iz = A.evteTec$blockZ() - minBZ;
                    // OR-ing the offsets yields a negative value if any offset is negative, so one
                    // check covers all three lower bounds.
                    if ((ix | iy | iz) >= 0 && ix < FsizeX && iy < FsizeY && iz < FsizeZ) {
                        return v0;
                    }
                    return bound.sampleValue(A.evteTec$blockX(), A.evteTec$blockY(), A.evteTec$blockZ());
                };
            }
        }
        return () -> {
            int ix = A.evteTec$blockX() - minBX;
            int iy = A.evteTec$blockY() - minBY;
            int iz = A.evteTec$blockZ() - minBZ;
            // one combined sign check for the lower bounds
            if ((ix | iy | iz) >= 0 && ix < FsizeX && iy < FsizeY && iz < FsizeZ) {
                // Y varies fastest, then X, then Z; e.g. sizeX 16, sizeY 8, offsets x 2, y 3, z 1
                // give index 3 + (2 + 16) * 8 = 147.
                return values[iy + (ix + iz * FsizeX) * FsizeY];
            }
            return bound.sampleValue(A.evteTec$blockX(), A.evteTec$blockY(), A.evteTec$blockZ());
        };
    }
}
