// Stand-in for the game (Minecraft): BlockState, only the members the mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Reads every answer from its block's flags; getValue gives null for a property that is not set,
 * unlike the game, which throws.
 */
public class BlockState {

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block == Blocks.AIR || block == Blocks.VOID_AIR; }

    public boolean hasBlockEntity() { return block.hasBlockEntity; }

    public boolean isSignalSource() { return block.signalSource; }

    public boolean isSolid() { return block.solid; }

    public FluidState getFluidState() { return new FluidState(block.fluidSource); }

    /** The stand-in state has no facing, so a rotation leaves it as it is. */
    public BlockState rotate(Rotation rotation) { return this; }

    public boolean isRandomlyTicking() { return block.randomlyTicking; }

    public boolean isCollisionShapeFullBlock(LevelAccessor level, BlockPos pos) { return block.solid; }

    public final Map<Property<?>, Comparable<?>> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) { return (T) values.get(property); }
}
