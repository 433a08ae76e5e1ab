// Stand-in for the game (Minecraft): Hoglin, only the members the mod uses.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin extends net.minecraft.world.entity.animal.Animal {
}
