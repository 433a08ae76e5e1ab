/*
 * Each wrapper receives the intercepted call as an Operation and passes it, along with the call's
 * own arguments, to a matching CarpetSkyCoralOpt handler. Whatever the handler returns becomes
 * that call's result inside method_9514. The three wrappers share no state in this class, so any
 * coordination between the suitability, random-float and conversion steps happens in
 * CarpetSkyCoralOpt.
 */
package com.evtetec.mixin.mods;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.evtetec.compat.carpetsky.CarpetSkyCoralOpt;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Carpet-Sky-Additions coral growth: {@code CustomCalciteBlock.method_9514} queries
 * {@code CoralSpreader.calculateCoralSuitability}, draws a random float and calls
 * {@code getPossibleConversions}. Each of these calls is routed through {@link CarpetSkyCoralOpt}.
 *
 * <p>{@link Pseudo}: the target class does not exist without Carpet-Sky-Additions; unmatched
 * targets are tolerated ({@code require = 0}).
 */
@Pseudo
@Mixin(
        targets = "com.jsorrell.carpetskyadditions.helpers.CoralSpreader$CustomCalciteBlock"
)
public abstract class CoralSpreaderCustomCalciteBlockMixin {

    /**
     * The descriptor uses intermediary names and remap = false, so Mixin matches it exactly as
     * written and does not translate it through a refmap.
     */
    @WrapOperation(
            method = "method_9514",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/jsorrell/carpetskyadditions/helpers/CoralSpreader;calculateCoralSuitability(Lnet/minecraft/class_3218;Lnet/minecraft/class_2338;)D",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    private double evteTec$wrapCoralSuitability(ServerLevel level,
                                                      BlockPos pos,
                                                      Operation<Double> original,
                                                      @Local(argsOnly = true) RandomSource random) {
        // The suitability call takes no random source, so the enclosing method's RandomSource
        // parameter is captured with @Local(argsOnly = true) and forwarded to the handler
        // alongside the original operation.
        return CarpetSkyCoralOpt.handleSuitability(level, pos, random, original);
    }

    @WrapOperation(
            method = "method_9514",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_5819;method_43057()F",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    private float evteTec$wrapCoralNextFloat(RandomSource random, Operation<Float> original) {
        // With no ordinal given, this wrap applies to every nextFloat invocation on a RandomSource
        // inside method_9514, not just the first one.
        return CarpetSkyCoralOpt.handleNextFloat(random, original);
    }

    @WrapOperation(
            method = "method_9514",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/jsorrell/carpetskyadditions/helpers/CoralSpreader;getPossibleConversions(Lnet/minecraft/class_3218;Lnet/minecraft/class_2338;Lnet/minecraft/class_5819;)Ljava/util/List;",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    private List<Block> evteTec$wrapPossibleConversions(ServerLevel level,
                                                              BlockPos pos,
                                                              RandomSource random,
                                                              Operation<List<Block>> original) {
        // The handler's list replaces the list of candidate blocks that the original
        // getPossibleConversions call would have returned.
        return CarpetSkyCoralOpt.handleConversions(level, pos, random, original);
    }
}
