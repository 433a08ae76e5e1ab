// Stand-in for the game (Minecraft): PlayerEnderChestContainer, only the members the mod uses.
package net.minecraft.world.inventory;

public class PlayerEnderChestContainer {
}
