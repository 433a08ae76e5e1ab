package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.NoiseVolumeHook;
import com.evtetec.terrain.v263.PerlinGetFast263;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Fast path for {@code NoiseStack$Perlin}: a plan is built once per instance and samples are
 * evaluated from it, verified against the original call at the coordinates
 * {@link PerlinGetFast263} picks. Both wraps use {@code require = 0}, so a missing target
 * leaves vanilla in place.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/synth/NoiseStack$Perlin")
public abstract class NoiseStackPerlinFast263Mixin {

    /** Lazily built, cached plan for this stack. */
    @Unique private PerlinGetFast263.StackPlan evteTec$plan;

    /**
     * Unsynchronized lazy build: two threads may each build a plan and one overwrites the other,
     * so buildPlan must give equivalent plans for the same stack.
     */
    @Unique
    private PerlinGetFast263.StackPlan evteTec$getPlan() {
        PerlinGetFast263.StackPlan p = this.evteTec$plan;
        if (p == null) {
            // false marks this as the plain Perlin stack, as opposed to the smeared one.
            p = PerlinGetFast263.buildPlan(this, false);
            this.evteTec$plan = p;
        }
        return p;
    }

    @WrapMethod(method = "get(DDD)F", require = 0)
    private float evteTec$getFast(double x, double y, double z,
                                       Operation<Float> original) {
        // When the fast path is inactive the plan is never built, so no cost is paid.
        if (!PerlinGetFast263.active()) return original.call(x, y, z);
        PerlinGetFast263.StackPlan plan = evteTec$getPlan();
        // Stacks mixing in non-Perlin members always take the original call.
        if (!plan.allPerlin) return original.call(x, y, z);
        float fast = PerlinGetFast263.evalStackPerlin(plan, x, y, z);
        // Only selected coordinates pay for a second, original evaluation; the result passed back
        // there is whatever verify returns from the two values.
        if (PerlinGetFast263.shouldCheckCoords(x, y, z)) {
            return PerlinGetFast263.verify(fast, original.call(x, y, z));
        }
        return fast;
    }

    /**
     * Routes the stack's volume pass through {@link NoiseVolumeHook}; the plan is handed over
     * only when every member of the stack is plain Perlin.
     */
    @WrapMethod(method = "addToVolume(Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;"
            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;DDF)V", require = 0)
    private void evteTec$addToVolumeFused(DensityBuffer buffer,
                                               DensityVolume volume, double xzScale, double yScale,
                                               float amplitude,
                                               Operation<Void> original) {
        // The plan is built here even when the fast get path is inactive, since the volume hook
        // always receives it.
        PerlinGetFast263.StackPlan plan = evteTec$getPlan();
        NoiseVolumeHook.applyStack(plan.allPerlin, plan.allPerlin ? plan : null,
                buffer, volume, xzScale, yScale, amplitude, false, original);
    }
}
