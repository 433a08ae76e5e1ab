// Stand-in for the game (Minecraft): Axolotl, only the members the mod uses.
package net.minecraft.world.entity.animal.axolotl;

public class Axolotl extends net.minecraft.world.entity.animal.Animal {
}
