/*
 * Replaces the smeared Perlin volume fill with a call into NoiseVolumeHook. The call passes the
 * instance's permutation and offsets, its fudge factor, a true flag and the stock method as
 * fallback. The gradient-table verdict is computed from GRADIENT's first sixteen vectors on first
 * use and cached in a static field shared by all instances.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.NoiseVolumeHook;
import com.evtetec.terrain.v263.PerlinVolumeKernel;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;
import net.minecraft.world.level.levelgen.synth.SmearedPerlinNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Routes {@link SmearedPerlinNoise#addToVolume} through the version-neutral {@link NoiseVolumeHook#apply},
 * passing whether the gradient table matches the one {@link PerlinVolumeKernel} expects and the smear's
 * {@code fudgeYScale}.
 */
@Mixin(SmearedPerlinNoise.class)
public abstract class SmearedPerlinNoiseVolumeMixin extends PerlinNoise {
    /**
     * Shadowed so the hook receives this instance's fudge value directly.
     */
    @Shadow @Final private double fudgeYScale;

    /**
     * Exists only to satisfy the PerlinNoise superclass constructor so the mixin compiles.
     */
    protected SmearedPerlinNoiseVolumeMixin(RandomSource random) {
        super(random);
    }

    /** Memoized {@link PerlinVolumeKernel#tableMatches} verdict on GRADIENT: 0 = not checked yet, 1 = matches, 2 = differs. */
    @Unique private static volatile int evteTec$table;
    @Unique
    private static boolean evteTec$tableOk() {
        // Reading the volatile once into s keeps the check and the return consistent; concurrent
        // first calls may each compute the verdict.
        int s = evteTec$table;
        if (s == 0) {
            // Splits the 16 gradient vectors into separate x, y and z arrays, the form
            // tableMatches takes.
            int[] x = new int[16];
            int[] y = new int[16];
            int[] z = new int[16];
            for (int i = 0; i < 16; i++) {
                x[i] = GRADIENT[i].x();
                y[i] = GRADIENT[i].y();
                z[i] = GRADIENT[i].z();
            }
            // Stored as 1 or 2, never 0, so later calls skip the rebuild.
            s = PerlinVolumeKernel.tableMatches(x, y, z) ? 1 : 2;
            evteTec$table = s;
        }
        return s == 1;
    }

    /** Shared version-neutral hook — PerlinNoise supplies the permutation and offsets, SmearedPerlinNoise the fudge. */
    @WrapMethod(method = "addToVolume", require = 0)
    private void evteTec$addToVolume(
            DensityBuffer buffer,
            DensityVolume volume,
            double xzScale,
            double yScale,
            float amplitude,
            Operation<Void> original) {
        // Called on every addToVolume; the hook decides from the table verdict and the other
        // arguments whether to use the kernel or the original.
        NoiseVolumeHook.apply(
                evteTec$tableOk(),
                this.perms, this.offsetX, this.offsetY, this.offsetZ,
                buffer, volume, xzScale, yScale, amplitude, true, this.fudgeYScale,
                original);
    }
}
