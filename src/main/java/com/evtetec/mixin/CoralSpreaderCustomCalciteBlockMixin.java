/*
 * Routes three calls inside the target's randomTick through CarpetSkyCoralOpt: the suitability
 * value, every nextFloat roll and the list of possible conversions. Each wrapper passes the
 * original call along as an Operation, so the helper decides whether to run it. The class keeps no
 * state of its own.
 */
package com.evtetec.mixin;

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
 * Wraps carpet-sky-additions' CoralSpreader.CustomCalciteBlock.randomTick: the
 * coral suitability calculation, the random roll and the possible-conversions
 * lookup are routed through {@link CarpetSkyCoralOpt}.
 *
 * <p>{@code @Pseudo} + {@code require = 0} lets the class fail to resolve
 * gracefully when carpet-sky-additions isn't loaded.
 */
@Pseudo
@SuppressWarnings("UnresolvableMixinReference")
@Mixin(targets = "com/jsorrell/carpetskyadditions/helpers/CoralSpreader$CustomCalciteBlock",
        remap = false)
public abstract class CoralSpreaderCustomCalciteBlockMixin {

    @WrapOperation(
            method = "randomTick",
            at = @At(value = "INVOKE",
                    target = "Lcom/jsorrell/carpetskyadditions/helpers/CoralSpreader;"
                            + "calculateCoralSuitability(Lnet/minecraft/server/level/ServerLevel;"
                            + "Lnet/minecraft/core/BlockPos;)D"),
            require = 0, remap = false)
    private double evteTec$wrapCoralSuitability(
            ServerLevel level,
            BlockPos pos,
            Operation<Double> original,
            @Local(argsOnly = true) RandomSource random) {
        return CarpetSkyCoralOpt
                .handleSuitability(level, pos, random, original);
    }

    /**
     * No ordinal is given, so every nextFloat call that randomTick itself makes is routed here,
     * not just the first one.
     */
    @WrapOperation(
            method = "randomTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/RandomSource;nextFloat()F"),
            require = 0, remap = false)
    private float evteTec$wrapCoralNextFloat(
            RandomSource random,
            Operation<Float> original) {
        return CarpetSkyCoralOpt
                .handleNextFloat(random, original);
    }

    /**
     * Wraps getPossibleConversions. The level, position and random arguments of that call go to
     * the helper unchanged, together with the original operation.
     */
    @WrapOperation(
            method = "randomTick",
            at = @At(value = "INVOKE",
                    target = "Lcom/jsorrell/carpetskyadditions/helpers/CoralSpreader;"
                            + "getPossibleConversions(Lnet/minecraft/server/level/ServerLevel;"
                            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)"
                            + "Ljava/util/List;"),
            require = 0, remap = false)
    private List<Block> evteTec$wrapPossibleConversions(
            ServerLevel level,
            BlockPos pos,
            RandomSource random,
            Operation<List<Block>> original) {
        // Whatever list the helper returns is the list randomTick goes on to use.
        return CarpetSkyCoralOpt
                .handleConversions(level, pos, random, original);
    }
}
