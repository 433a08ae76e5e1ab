// Stand-in for the game (Minecraft): DiscreteVoxelShape, only the members the mod uses.
package net.minecraft.world.phys.shapes;

public class DiscreteVoxelShape {
}
