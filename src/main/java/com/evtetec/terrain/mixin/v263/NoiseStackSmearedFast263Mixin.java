/*
 * Replaces the smeared Perlin stack's point sample and volume pass with a plan-driven fast path. A
 * single plan is built lazily on the first call to either wrapped method, cached, and shared by
 * both. The point path falls back to the original call when the fast path is inactive or the plan
 * is not all-smeared. On coordinates picked for checking, it returns whatever verify makes of the
 * fast and original values.
 */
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
 * Fast path for {@code NoiseStack$SmearedPerlin}, the smeared counterpart of
 * {@link NoiseStackPerlinFast263Mixin}: same plan caching, verification and {@code require = 0}
 * siting; the volume pass calls {@link NoiseVolumeHook#applyStack} with {@code smeared=true}.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/synth/NoiseStack$SmearedPerlin")
public abstract class NoiseStackSmearedFast263Mixin {

    /**
     * Null until either wrapped method first runs. It then holds the plan built with true as
     * buildPlan's second argument, where the Perlin stack passes false.
     */
    @Unique private PerlinGetFast263.StackPlan evteTec$plan;

    @Unique
    private PerlinGetFast263.StackPlan evteTec$getPlan() {
        PerlinGetFast263.StackPlan p = this.evteTec$plan;
        // There is no lock here, so two threads reaching this at once may each build a plan; the
        // last write is the one kept.
        if (p == null) {
            p = PerlinGetFast263.buildPlan(this, true);
            this.evteTec$plan = p;
        }
        return p;
    }

    @WrapMethod(method = "get(DDD)F", require = 0)
    private float evteTec$getFast(double x, double y, double z,
                                       Operation<Float> original) {
        if (!PerlinGetFast263.active()) return original.call(x, y, z);
        PerlinGetFast263.StackPlan plan = evteTec$getPlan();
        // When not every member is smeared, the plan cannot answer, so every sample goes to the
        // original call.
        if (!plan.allSmeared) return original.call(x, y, z);
        float fast = PerlinGetFast263.evalStackSmeared(plan, x, y, z);
        // Only at coordinates chosen by shouldCheckCoords is the original evaluated as well;
        // verify gets the fast value first and the original second.
        if (PerlinGetFast263.shouldCheckCoords(x, y, z)) {
            return PerlinGetFast263.verify(fast, original.call(x, y, z));
        }
        return fast;
    }

    /** See {@link NoiseStackPerlinFast263Mixin}; the plan is handed over only when every member
     *  of the stack is smeared. */
    @WrapMethod(method = "addToVolume(Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;"
            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;DDF)V", require = 0)
    private void evteTec$addToVolumeFused(DensityBuffer buffer,
                                               DensityVolume volume, double xzScale, double yScale,
                                               float amplitude,
                                               Operation<Void> original) {
        PerlinGetFast263.StackPlan plan = evteTec$getPlan();
        // The flag and the plan travel together: when the stack is not all-smeared, null replaces
        // the plan, so applyStack has only the original operation to work with.
        NoiseVolumeHook.applyStack(plan.allSmeared, plan.allSmeared ? plan : null,
                buffer, volume, xzScale, yScale, amplitude, true, original);
    }
}
