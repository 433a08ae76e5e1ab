// Stand-in for the game (Minecraft): Frog, only the members the mod uses.
package net.minecraft.world.entity.animal.frog;

public class Frog extends net.minecraft.world.entity.animal.Animal {
}
