// Stand-in for Roguelike Dungeons: MetaBlock, only the members the mod uses.
package com.greymerk.roguelike.editor;

import net.minecraft.world.level.block.state.BlockState;

public class MetaBlock {
    private final BlockState state;
    private final int flag;

    public MetaBlock(BlockState state, int flag) {
        this.state = state;
        this.flag = flag;
    }

    public BlockState getState() { return state; }

    public int getFlag() { return flag; }
}
