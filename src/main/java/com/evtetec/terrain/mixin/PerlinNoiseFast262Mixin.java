package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.ImprovedNoiseFast;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Devirtualized surrogate for {@code PerlinNoise} sampling — see {@link
 * ImprovedNoiseFast} for the correctness contract.
 *
 * <p>Both {@code getValue} overloads are wrapped with {@link WrapMethod}: once a
 * plan is built, most calls are answered by the fast evaluator, while a sampled
 * subset (and every call in check-all or plant mode) runs vanilla as well and is
 * verified against it.
 */
@Mixin(value = PerlinNoise.class, priority = 1500)
public abstract class PerlinNoiseFast262Mixin {

    @Shadow @Final private ImprovedNoise[] noiseLevels;
    @Shadow @Final private DoubleList amplitudes;
    @Shadow @Final private double lowestFreqInputFactor;
    @Shadow @Final private double lowestFreqValueFactor;

    /** One plan per {@code PerlinNoise} instance; dropped while the fast path is inactive. */
    @Unique private ImprovedNoiseFast.PerlinPlan evteTec$plan;
    /** Call counter; calls where it masks to zero with {@link ImprovedNoiseFast#CHECK_MASK} are verified (racy, intentionally). */
    @Unique private int evteTec$chk;

    @WrapMethod(method = "getValue(DDD)D", require = 0)
    private double evteTec$getValueFast3(double x, double y, double z, Operation<Double> original) {
        ImprovedNoiseFast.PerlinPlan plan = evteTec$plan;
        // The fast path needs a built plan and an active switch, and check-all and plant mode must
        // be off. The counter is bumped only when the other tests pass, and a call whose masked
        // count is zero falls through to verification.
        if (plan != null && ImprovedNoiseFast.active() && !ImprovedNoiseFast.CHECK_ALL && !ImprovedNoiseFast.PLANT
                && (++evteTec$chk & ((int) ImprovedNoiseFast.CHECK_MASK)) != 0) {
            // Here vanilla is never called, so any divergence in these calls goes unseen until a
            // sampled call catches it.
            return ImprovedNoiseFast.evalPerlin3(plan, x, y, z);
        }
        // This covers the first call on the instance, sampled calls, forced checks and the
        // inactive switch.
        return evteTec$getValueSlow3(x, y, z, original);
    }

    @Unique
    private double evteTec$getValueSlow3(double x, double y, double z, Operation<Double> original) {
        // Clearing the plan while the path is inactive makes a later reactivation rebuild it from
        // the current fields, not reuse an old one.
        if (!ImprovedNoiseFast.active()) {
            evteTec$plan = null;
            return original.call(x, y, z);
        }
        ImprovedNoiseFast.PerlinPlan plan = evteTec$plan;
        if (plan == null) {
            // Two threads can both find no plan and each build one. This is harmless only if
            // building is deterministic from these final fields, since the last write wins.
            plan = ImprovedNoiseFast.buildPerlin(
                    this.noiseLevels, this.amplitudes, this.lowestFreqInputFactor, this.lowestFreqValueFactor);
            evteTec$plan = plan;
        }
        double fast = ImprovedNoiseFast.evalPerlin3(plan, x, y, z);
        // Vanilla is always called here, so a slow call costs the same as vanilla plus one fast
        // evaluation; verify decides which of the two values is returned.
        return ImprovedNoiseFast.verify(fast, original.call(x, y, z));
    }

    @WrapMethod(method = "getValue(DDDDD)D", require = 0)
    private double evteTec$getValueFast(
        double x, double y, double z, double yScale, double yMax, Operation<Double> original
    ) {
        ImprovedNoiseFast.PerlinPlan plan = evteTec$plan;
        // Shares the counter and the plan with the three-argument overload, so calls to either
        // overload advance the same sampling cadence.
        if (plan != null && ImprovedNoiseFast.active() && !ImprovedNoiseFast.CHECK_ALL && !ImprovedNoiseFast.PLANT
                && (++evteTec$chk & ((int) ImprovedNoiseFast.CHECK_MASK)) != 0) {
            return ImprovedNoiseFast.evalPerlin(plan, x, y, z, yScale, yMax);
        }
        return evteTec$getValueSlow(x, y, z, yScale, yMax, original);
    }

    @Unique
    private double evteTec$getValueSlow(
        double x, double y, double z, double yScale, double yMax, Operation<Double> original
    ) {
        if (!ImprovedNoiseFast.active()) {
            evteTec$plan = null;
            return original.call(x, y, z, yScale, yMax);
        }
        ImprovedNoiseFast.PerlinPlan plan = evteTec$plan;
        if (plan == null) {
            plan = ImprovedNoiseFast.buildPerlin(
                    this.noiseLevels, this.amplitudes, this.lowestFreqInputFactor, this.lowestFreqValueFactor);
            evteTec$plan = plan;
        }
        double fast = ImprovedNoiseFast.evalPerlin(plan, x, y, z, yScale, yMax);
        return ImprovedNoiseFast.verify(fast, original.call(x, y, z, yScale, yMax));
    }
}
