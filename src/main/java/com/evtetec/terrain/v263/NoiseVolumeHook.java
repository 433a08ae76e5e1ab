package com.evtetec.terrain.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * Routes the noise volume fill through {@link PerlinVolumeKernel}.
 *
 * The kernel's result is checked against the game's own call on the first CHECK_FIRST calls, then on
 * a sampled cadence, or on every call when verification is forced. A mismatch keeps the game's result
 * and switches the kernel off for the run.
 */
public final class NoiseVolumeHook {
    // The first calls are all verified, then a sampled backstop. (Forced verification overrides this.)
    private static final long CHECK_FIRST = RefereeDiet.first(3000L, 400L);
    /**
     * Used as a bit mask, so the value from every is taken to be a power of two.
     */
    private static final long CHECK_MASK = RefereeDiet.every(128L, 2048L) - 1L;
    private static final boolean PLANT = "noise".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    private static volatile boolean off;
    private static volatile boolean announced;
    // Set while the game's own stack fill runs as the reference in applyStack, so nested apply calls
    // go straight to the game.
    private static final ThreadLocal<boolean[]> IN_STACK = ThreadLocal.withInitial(() -> new boolean[1]);

    private NoiseVolumeHook() {
    }

    public static void apply(
            boolean tableOk,
            byte[] perms,
            double offsetX,
            double offsetY,
            double offsetZ,
            DensityBuffer buffer,
            DensityVolume volume,
            double xzScale,
            double yScale,
            float amplitude,
            boolean smeared,
            double fudgeYScale,
            Operation<Void> original
    ) {
        // IN_STACK sends nested calls made during applyStack's reference fill straight to the
        // game, so the kernel is not run inside its own check.
        if (!OmgOpt.terrainNoiseVolume || off || !tableOk || IN_STACK.get()[0]) {
            original.call(buffer, volume, xzScale, yScale, amplitude);
            return;
        }
        long n = PerlinVolumeKernel.nextLocalCall(1);
        if (!announced) {
            announced = true;
            TerrainOpt.announce("noise volume kernel (26.3)");
        }
        // Example with a mask of 127: after CHECK_FIRST, calls 128, 256, 384 and so on are
        // verified.
        final boolean check = OmgOpt.terrainVerify || n <= CHECK_FIRST || (n & CHECK_MASK) == 0L;
        if (!check) {
            // Steady state: fill straight from OUR vectorized kernel, into the live buffer.
            try {
                PerlinVolumeKernel.add(
                        perms, offsetX, offsetY, offsetZ, buffer, volume, xzScale, yScale, amplitude, smeared, fudgeYScale
                );
                return;
            } catch (Throwable t) {
                // Once the kernel has written to the live buffer the game cannot run on top of it, so
                // the throwable is rethrown.
                if (PerlinVolumeKernel.wroteSomething()) throw t;
                off = true;
                TerrainOpt.failOpen("noise volume kernel", t);
                original.call(buffer, volume, xzScale, yScale, amplitude);
                return;
            }
        }
        // Verify pass: compute our value, have the game do its own call on the restored buffer, and
        // compare ours to the game's, which is kept.
        int size = volume.size();
        float[] vals = ((DensityBufferAccessor) (Object) buffer).evteTec$values();
        float[] before = new float[size];
        // The kernel adds into the buffer, so the input must be saved to give the game the same
        // starting values.
        System.arraycopy(vals, 0, before, 0, size);
        try {
            PerlinVolumeKernel.add(perms, offsetX, offsetY, offsetZ, buffer, volume, xzScale, yScale, amplitude, smeared, fudgeYScale);
            if (PLANT && n == 10) vals[0] = Math.nextUp(vals[0]); // corrupt one mine cell -> MUST mismatch+disable
        } catch (Throwable t) {
            if (PerlinVolumeKernel.wroteSomething()) throw t;
            off = true;
            TerrainOpt.failOpen("noise volume kernel", t);
            original.call(buffer, volume, xzScale, yScale, amplitude); // the kernel wrote nothing, so the buffer is untouched
            return;
        }
        float[] mine = new float[size];
        System.arraycopy(vals, 0, mine, 0, size);
        // Restoring the input first makes the game add onto the same values the kernel saw.
        System.arraycopy(before, 0, vals, 0, size); // give the buffer back to the game's compute
        original.call(buffer, volume, xzScale, yScale, amplitude); // game writes the truth into vals
        TerrainOpt.NOISE_VERIFIED.increment();
        for (int i = 0; i < size; i++) {
            if (Float.floatToRawIntBits(mine[i]) != Float.floatToRawIntBits(vals[i])) {
                TerrainOpt.NOISE_MISMATCHES.increment();
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "TerrainOpt: the noise volume kernel differs from the game's addToVolume at index {} of {} ({} vs {}, smeared={}); it is switched OFF for this run, the game's result is used",
                        i,
                        size,
                        mine[i],
                        vals[i],
                        smeared
                );
                // No copy is needed here: vals is the buffer's own array and already holds the
                // game's output.
                return; // buffer already holds the game's full result
            }
        }
        // vals now holds the game's (verified == mine) result.
    }

    /**
     * Fused-stack variant of {@link #apply}: the kernel fills a whole stack plan in one pass, checked
     * against the game's own call on the same cadence.
     */
    public static void applyStack(
            boolean tableOk,
            PerlinGetFast263.StackPlan plan,
            DensityBuffer buffer,
            DensityVolume volume,
            double xzScale,
            double yScale,
            float amplitude,
            boolean smeared,
            Operation<Void> original
    ) {
        if (!OmgOpt.terrainNoiseVolume || off || !tableOk || plan == null) {
            original.call(buffer, volume, xzScale, yScale, amplitude);
            return;
        }
        // Each call advances the shared counter by the plan's cell count.
        long n = PerlinVolumeKernel.nextLocalCall(plan.count);
        if (!announced) {
            announced = true;
            TerrainOpt.announce("noise volume kernel (26.3, fused stack)");
        }
        final boolean check = OmgOpt.terrainVerify || n <= CHECK_FIRST || (n & CHECK_MASK) == 0L;
        if (!check) {
            try {
                // Fill the whole plan into the live buffer in one pass.
                PerlinVolumeKernel.addStack(plan, buffer, volume, xzScale, yScale, amplitude, smeared);
                return;
            } catch (Throwable t) {
                if (PerlinVolumeKernel.wroteSomething()) throw t; // can't un-mutate a composited buffer
                off = true;
                TerrainOpt.failOpen("noise stack volume kernel", t);
                original.call(buffer, volume, xzScale, yScale, amplitude); // the kernel wrote nothing
                return;
            }
        }
        // Verify pass: compute our fused output, restore the buffer, let the game fill it (marked
        // IN_STACK so nested apply calls defer to the game), keep the game's, and compare every value.
        int size = volume.size();
        float[] vals = ((DensityBufferAccessor) (Object) buffer).evteTec$values();
        float[] before = new float[size];
        System.arraycopy(vals, 0, before, 0, size);
        try {
            PerlinVolumeKernel.addStack(plan, buffer, volume, xzScale, yScale, amplitude, smeared);
            // Every plan call up to n=20 is corrupted, so the planted fault cannot miss the first
            // verify.
            if (PLANT && n <= 20) vals[0] = Math.nextUp(vals[0]); // corrupt one mine cell -> MUST mismatch
        } catch (Throwable t) {
            if (PerlinVolumeKernel.wroteSomething()) throw t;
            off = true;
            TerrainOpt.failOpen("noise stack volume kernel", t);
            original.call(buffer, volume, xzScale, yScale, amplitude);
            return;
        }
        float[] mine = new float[size];
        System.arraycopy(vals, 0, mine, 0, size);
        System.arraycopy(before, 0, vals, 0, size); // give the buffer back to the game's compute
        boolean[] inStack = IN_STACK.get();
        // Cleared in finally so a throwing game fill does not leave later apply calls on this
        // thread bypassing the kernel.
        inStack[0] = true;
        try {
            original.call(buffer, volume, xzScale, yScale, amplitude); // game writes the truth into vals
        } finally {
            inStack[0] = false;
        }
        TerrainOpt.NOISE_VERIFIED.increment();
        for (int i = 0; i < size; i++) {
            // On a mismatch the buffer keeps the game's result; the kernel's values are only in
            // mine.
            if (Float.floatToRawIntBits(mine[i]) != Float.floatToRawIntBits(vals[i])) {
                TerrainOpt.NOISE_MISMATCHES.increment();
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "TerrainOpt: fused NoiseStack volume kernel differs at index {} of {} ({} vs {}, smeared={}); switched OFF for this run",
                        i,
                        size,
                        mine[i],
                        vals[i],
                        smeared
                );
                return;
            }
        }
    }
}
