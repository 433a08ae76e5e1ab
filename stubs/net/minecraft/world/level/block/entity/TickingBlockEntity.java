// Stand-in for the game (Minecraft): TickingBlockEntity, only the members the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    boolean isRemoved();

    BlockPos getPos();
}
