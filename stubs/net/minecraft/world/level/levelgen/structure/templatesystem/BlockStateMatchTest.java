// Stand-in for the game (Minecraft): BlockStateMatchTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateMatchTest extends RuleTest {
    private final BlockState blockState;

    public BlockStateMatchTest(BlockState blockState) {
        this.blockState = blockState;
    }

    public boolean test(BlockState state, BlockPos pos, RandomSource random) {
        return state == blockState;
    }
}
