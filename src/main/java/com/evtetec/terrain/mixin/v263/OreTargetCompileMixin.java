package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.terrain.v263.OreTargetCompile;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.AbstractOreFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Answers the ore target's {@code RuleTest.test} from {@link OreTargetCompile} where it can,
 * falling back to the live call otherwise.
 */
@Mixin(AbstractOreFeature.class)
public abstract class OreTargetCompileMixin {

    // Verdict: -1 means ask the game; bit 2 set means ask the game and compare against bit 1;
    // otherwise 1 is true and 0 is false.
    @WrapOperation(method = "canPlaceOre",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/templatesystem/RuleTest;test(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)Z"), require = 0)
    private boolean evteTec$compiledTarget(RuleTest rule, BlockState state, BlockPos pos,
                                                RandomSource random,
                                                Operation<Boolean> original) {
        // Only the Y coordinate feeds the compiled answer; x and z never influence it.
        int y = pos.getY();
        int verdict = OreTargetCompile.answer(rule, state, y);
        // Unknown rules or heights keep the live test, with its position and random use.
        if (verdict == -1) return original.call(rule, state, pos, random);
        // Verify mode: e.g. verdict 3 predicts true and 2 predicts false, but the game's answer is
        // always the one returned.
        if ((verdict & 2) != 0) {
            boolean game = original.call(rule, state, pos, random);
            OreTargetCompile.compare((verdict & 1) == 1, game, state, y);
            return game;
        }
        // Any other verdict besides 1 counts as false here, so answer must return only -1, 0, 1, 2
        // or 3.
        return verdict == 1;
    }
}
