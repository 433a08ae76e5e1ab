// Stand-in for the game (Minecraft): RuleTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RuleTest {
    /** 26.3 form. */
    public abstract boolean test(BlockState state, BlockPos pos, RandomSource random);

    /** 26.2 form, with no position. */
    public boolean test(BlockState state, RandomSource random) {
        return test(state, BlockPos.ZERO, random);
    }
}
