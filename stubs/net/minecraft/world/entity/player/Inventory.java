// Stand-in for the game (Minecraft): Inventory, only the members the mod uses.
package net.minecraft.world.entity.player;

public class Inventory {
}
