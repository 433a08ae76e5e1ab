// Stand-in for the game (Minecraft): EnvironmentAttribute, only the members the mod uses.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<Value> {
}
