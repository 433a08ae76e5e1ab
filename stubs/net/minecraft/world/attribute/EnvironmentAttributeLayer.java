// Stand-in for the game (Minecraft): EnvironmentAttributeLayer, only the members the mod uses.
package net.minecraft.world.attribute;

public interface EnvironmentAttributeLayer<Value> {
}
