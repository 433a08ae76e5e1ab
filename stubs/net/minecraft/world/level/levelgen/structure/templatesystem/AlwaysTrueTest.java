// Stand-in for the game (Minecraft): AlwaysTrueTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class AlwaysTrueTest extends RuleTest {
    public boolean test(BlockState state, BlockPos pos, RandomSource random) {
        return true;
    }
}
