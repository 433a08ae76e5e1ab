/*
 * Wraps BlendedNoise.compute so that most calls evaluate a plan that ImprovedNoiseFast builds from
 * the main, min-limit and max-limit perlin noises. The plan is built only in the slow path, so the
 * first call while active always goes slow. After that, calls take the direct path unless checking
 * is forced, PLANT is set, or the masked call counter is zero. The slow path evaluates the plan
 * and also runs the game's compute, then returns what verify gives. If ImprovedNoiseFast is
 * inactive, the slow path drops the plan and returns the game's value.
 */
package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.ImprovedNoiseFast;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Evaluates {@code BlendedNoise.compute} from a plan built once from its three perlin noises
 * via {@link ImprovedNoiseFast}. Periodically, or when checking is forced, the slow path runs the
 * game's compute as well and lets {@link ImprovedNoiseFast#verify} compare the two results.
 */
@Mixin(BlendedNoise.class)
public abstract class BlendedNoiseFast262Mixin {

    @Shadow @Final private PerlinNoise minLimitNoise;
    @Shadow @Final private PerlinNoise maxLimitNoise;
    @Shadow @Final private PerlinNoise mainNoise;
    /**
     * These scalars are passed to evalBlended on every call rather than baked into the plan.
     */
    @Shadow @Final private double xzMultiplier;
    @Shadow @Final private double yMultiplier;
    @Shadow @Final private double xzFactor;
    @Shadow @Final private double yFactor;
    @Shadow @Final private double smearScaleMultiplier;

    /**
     * Null until the first slow call while active, and reset to null whenever the optimization is
     * inactive.
     */
    @Unique private ImprovedNoiseFast.BlendedPlan evteTec$plan;

    /** Call counter; calls whose masked count is zero take the checked slow path. */
    @Unique private int evteTec$chk;

    @WrapMethod(method = "compute(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D",
        require = 0)
    private double evteTec$computeFast(DensityFunction.FunctionContext ctx, Operation<Double> original) {
        ImprovedNoiseFast.BlendedPlan plan = evteTec$plan;
        // Forcing CHECK_ALL or PLANT sends every call to the slow path.
        if (plan != null && ImprovedNoiseFast.active()
            && !ImprovedNoiseFast.CHECK_ALL && !ImprovedNoiseFast.PLANT) {
            ++evteTec$chk;
            // The int counter wraps on overflow, but the mask test keeps working. With a mask of
            // 255, for example, one call in 256 takes the checked path.
            if ((evteTec$chk & (int) ImprovedNoiseFast.CHECK_MASK) != 0) {
                return ImprovedNoiseFast.evalBlended(plan, ctx.blockX(), ctx.blockY(), ctx.blockZ(),
                    xzMultiplier, yMultiplier, xzFactor, yFactor, smearScaleMultiplier);
            }
        }
        return evteTec$computeSlow(ctx, original);
    }

    @Unique
    private double evteTec$computeSlow(DensityFunction.FunctionContext ctx, Operation<Double> original) {
        // Dropping the plan makes it rebuild from the noises once the optimization becomes active
        // again.
        if (!ImprovedNoiseFast.active()) {
            evteTec$plan = null;
            return original.call(ctx);
        }
        ImprovedNoiseFast.BlendedPlan plan = evteTec$plan;
        if (plan == null) {
            plan = ImprovedNoiseFast.buildBlended(mainNoise, minLimitNoise, maxLimitNoise);
            evteTec$plan = plan;
        }
        double fast = ImprovedNoiseFast.evalBlended(plan, ctx.blockX(), ctx.blockY(), ctx.blockZ(),
            xzMultiplier, yMultiplier, xzFactor, yFactor, smearScaleMultiplier);
        // The game's compute runs on every slow call, and verify decides the returned value.
        return ImprovedNoiseFast.verify(fast, original.call(ctx));
    }
}
