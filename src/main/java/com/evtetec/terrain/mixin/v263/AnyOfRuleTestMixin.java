/*
 * Follows the same lazy-array path as the match-all wrapper, but the cached array goes to
 * RuleTestArray.testAny. With RuleTestArray.ENABLED unset, the original test runs unchanged.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.RuleTestArray;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.AnyOfRuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Match-any, same contract as {@link AllOfRuleTestMixin}. */
@Mixin(AnyOfRuleTest.class)
public abstract class AnyOfRuleTestMixin {
    @Shadow @Final private List<RuleTest> rules;

    @Unique
    private RuleTest[] evteTec$arr;

    @WrapMethod(method = "test", require = 0)
    private boolean evteTec$testArray(BlockState state, BlockPos pos,
            RandomSource random, Operation<Boolean> original) {
        // Checked on every call, so with the flag off no array is ever built.
        if (!RuleTestArray.ENABLED) return original.call(state, pos, random);
        RuleTest[] arr = evteTec$arr;
        // Null only until the first enabled call on this instance; after that the list is not read
        // again.
        if (arr == null) {
            arr = RuleTestArray.toArray(rules);
            evteTec$arr = arr;
            RuleTestArray.CALLS.increment();
        }
        return RuleTestArray.testAny(arr, state, pos, random);
    }
}
