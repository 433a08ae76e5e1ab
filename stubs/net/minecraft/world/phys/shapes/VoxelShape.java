// Stand-in for the game (Minecraft): VoxelShape, only the members the mod uses.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    public abstract DoubleList getCoords(Direction.Axis axis);
}
