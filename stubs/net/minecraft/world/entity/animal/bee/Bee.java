// Stand-in for the game (Minecraft): Bee, only the members the mod uses.
package net.minecraft.world.entity.animal.bee;

public class Bee extends net.minecraft.world.entity.animal.Animal {
}
