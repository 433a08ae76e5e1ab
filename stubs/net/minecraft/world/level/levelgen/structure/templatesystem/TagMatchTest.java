// Stand-in for the game (Minecraft): TagMatchTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Matches the blocks of a tag, given as the tag's members. */
public class TagMatchTest extends RuleTest {
    private final Set<Block> tagBlocks;

    public TagMatchTest(Set<Block> tagBlocks) {
        this.tagBlocks = tagBlocks;
    }

    public boolean test(BlockState state, BlockPos pos, RandomSource random) {
        return tagBlocks.contains(state.getBlock());
    }
}
