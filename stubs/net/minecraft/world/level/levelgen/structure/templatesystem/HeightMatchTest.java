// Stand-in for the game (Minecraft): HeightMatchTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class HeightMatchTest extends RuleTest {
    private final int minInclusive;
    private final int maxInclusive;

    public HeightMatchTest(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public boolean test(BlockState state, BlockPos pos, RandomSource random) {
        return pos.getY() >= minInclusive && pos.getY() <= maxInclusive;
    }
}
