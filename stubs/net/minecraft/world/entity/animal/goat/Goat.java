// Stand-in for the game (Minecraft): Goat, only the members the mod uses.
package net.minecraft.world.entity.animal.goat;

public class Goat extends net.minecraft.world.entity.animal.Animal {
}
