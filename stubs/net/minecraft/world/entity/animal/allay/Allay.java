// Stand-in for the game (Minecraft): Allay, only the members the mod uses.
package net.minecraft.world.entity.animal.allay;

public class Allay extends net.minecraft.world.entity.Mob {
}
