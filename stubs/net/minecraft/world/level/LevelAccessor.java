// Stand-in for the game (Minecraft): LevelAccessor, only the members the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelHeightAccessor {

    BlockState getBlockState(BlockPos pos);

    default int getMinSectionY() { return getMinY() >> 4; }
}
