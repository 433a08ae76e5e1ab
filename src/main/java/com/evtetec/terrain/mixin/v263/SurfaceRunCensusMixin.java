package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.terrain.SurfaceRunCensus;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the surface build's rule answers into {@link SurfaceRunCensus}: starts a new chunk (and logs the report
 * when due) at the head of {@code buildSurface}, remembers the stone depths passed to {@code updateY}, and records
 * each {@code tryApply} answer together with those depths.
 */
@Mixin(MaterialSystem.class)
public abstract class SurfaceRunCensusMixin {
    @Inject(method = "buildSurface", at = @At("HEAD"), require = 0)
    private void evteTec$censusChunk(CallbackInfo ci) {
        // Runs at the head of every buildSurface call, before any updateY or tryApply, so the
        // depths recorded afterwards belong to this chunk.
        SurfaceRunCensus.newChunk(SurfaceRunCensus.COLUMN.get());
        if (SurfaceRunCensus.logDue()) EvteTecOptimization.LOGGER.info(SurfaceRunCensus.report());
    }

    @WrapOperation(
            method = "buildSurface",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/material/MaterialRuleContext;updateY(IIII)V"),
            require = 0)
    private void evteTec$censusDepths(
            MaterialRuleContext context,
            int stoneAbove,
            int stoneBelow,
            int waterHeight,
            int y,
            Operation<Void> original) {
        // The per-thread column keeps concurrent chunk builds from mixing their depths.
        SurfaceRunCensus.Column c = SurfaceRunCensus.COLUMN.get();
        // the depths for this y are the ones the following tryApply calls see
        c.nextStoneAbove = stoneAbove;
        // Must be set before the original call returns, since later tryApply calls in the same y
        // read these fields.
        c.nextStoneBelow = stoneBelow;
        // The arguments are passed through unchanged, so generation is unaffected.
        original.call(context, stoneAbove, stoneBelow, waterHeight, y);
    }

    @WrapOperation(
            method = "buildSurface",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/world/level/levelgen/material/rule/RuleEvaluator;tryApply(III)Lnet/minecraft/world/level/block/state/BlockState;"),
            require = 0)
    private BlockState evteTec$censusAnswer(
            RuleEvaluator rule, int x, int y, int z, Operation<BlockState> original) {
        // The answer is taken before recording, so a failure in recording cannot change what is
        // returned.
        BlockState answer = original.call(rule, x, y, z);
        try {
            SurfaceRunCensus.Column c = SurfaceRunCensus.COLUMN.get();
            // A null answer is recorded as the text "null".
            SurfaceRunCensus.record(c, x, z, y, c.nextStoneAbove, c.nextStoneBelow, answer, s -> s == null ? "null" : s.toString());
        } catch (Throwable ignored) {
            // measurement must never break generation
        }
        return answer;
    }
}
