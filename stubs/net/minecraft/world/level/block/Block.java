// Stand-in for the game (Minecraft): Block, only the members the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() { return defaultState; }

    /** What the mod asks of a block's states; set where a block is made. */
    public boolean hasBlockEntity, signalSource, solid, fluidSource, randomlyTicking;

    private final StateDefinition stateDefinition = new StateDefinition();

    public StateDefinition getStateDefinition() { return stateDefinition; }
}
