package com.evtetec.terrain.v263;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;

/**
 * {@link RuleTest} checks as loops over arrays instead of lists, in the same order and
 * with the same short-circuits. Gate {@code -Dstructure_omg_optimization.terrain.ruletest_array}.
 */
public final class RuleTestArray {
    public static final boolean ENABLED =
            Boolean.getBoolean("structure_omg_optimization.terrain.ruletest_array");

    public static final LongAdder CALLS = new LongAdder();

    private RuleTestArray() {
    }

    /** A {@code null} list gives an empty array. */
    public static RuleTest[] toArray(List<RuleTest> tests) {
        // Zero-length array argument; toArray picks the right size, and it is a copy, so later
        // list changes do not reach it.
        return tests == null ? new RuleTest[0] : tests.toArray(new RuleTest[0]);
    }

    /** {@code tests.stream().allMatch(t -> t.test(state, pos, random))}. */
    public static boolean testAll(RuleTest[] tests, BlockState state, BlockPos local, RandomSource random) {
        // Returns true at the first failure only; an empty array gives true, as allMatch does.
        int length = tests.length;
        for (int i = 0; i < length; i++) {
            if (!tests[i].test(state, local, random)) {
                return false;
            }
        }
        return true;
    }

    /** {@code tests.stream().anyMatch(t -> t.test(state, pos, random))}. */
    public static boolean testAny(RuleTest[] tests, BlockState state, BlockPos local, RandomSource random) {
        // An empty array gives false, as anyMatch does.
        int length = tests.length;
        for (int i = 0; i < length; i++) {
            if (tests[i].test(state, local, random)) {
                return true;
            }
        }
        return false;
    }
}
