/*
 * Checks the game's 16 gradient vectors against the table PerlinVolumeKernel expects and caches
 * the verdict in a static field shared by every instance. Each addToVolume call then hands that
 * verdict, this noise's permutation table and its three offsets to NoiseVolumeHook.apply, which
 * receives the original operation too.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.NoiseVolumeHook;
import com.evtetec.terrain.v263.PerlinVolumeKernel;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.synth.GradientNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Routes {@code PerlinNoise.addToVolume} through {@link NoiseVolumeHook}, passing whether the
 * game's gradient table matches the one {@link PerlinVolumeKernel} expects.
 */
@Mixin(PerlinNoise.class)
public abstract class PerlinNoiseVolumeMixin extends GradientNoise {

    /**
     * Being volatile, a stored verdict is seen by every thread. Two threads that both read 0 may
     * each run the check and store their own result.
     */
    @Unique private static volatile int evteTec$table; // 0 unknown, 1 verified, 2 rejected

    protected PerlinNoiseVolumeMixin(RandomSource random) {
        super(random);
    }

    @Unique
    private static boolean evteTec$tableOk() {
        int state = evteTec$table;
        if (state == 0) {
            // Splits the first 16 gradient entries into separate x, y and z int arrays, the form
            // tableMatches takes.
            int[] x = new int[16];
            int[] y = new int[16];
            int[] z = new int[16];
            for (int i = 0; i < 16; i++) {
                x[i] = GRADIENT[i].x();
                y[i] = GRADIENT[i].y();
                z[i] = GRADIENT[i].z();
            }
            // Either nonzero value stops later calls from rechecking; only 1 makes this method
            // return true.
            state = PerlinVolumeKernel.tableMatches(x, y, z) ? 1 : 2;
            evteTec$table = state;
        }
        return state == 1;
    }

    @WrapMethod(method = "addToVolume", require = 0)
    private void evteTec$addToVolume(DensityBuffer buffer,
                                          DensityVolume volume,
                                          double xzScale, double yScale, float amplitude,
                                          Operation<Void> original) {
        // The verdict is passed in, not checked here, so apply chooses between its own path and
        // the original even when the table was rejected.
        NoiseVolumeHook.apply(evteTec$tableOk(), perms,
                this.offsetX, this.offsetY, this.offsetZ,
                buffer, volume, xzScale, yScale, amplitude, false, 0.0,
                original);
    }
}
