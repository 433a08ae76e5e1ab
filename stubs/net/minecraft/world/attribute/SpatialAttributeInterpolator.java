// Stand-in for the game (Minecraft): SpatialAttributeInterpolator, only the members the mod uses.
package net.minecraft.world.attribute;

public class SpatialAttributeInterpolator {
}
