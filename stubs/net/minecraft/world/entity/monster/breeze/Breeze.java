// Stand-in for the game (Minecraft): Breeze, only the members the mod uses.
package net.minecraft.world.entity.monster.breeze;

public class Breeze extends net.minecraft.world.entity.Mob {
}
