// Stand-in for the game (Minecraft): Font, only the members the mod uses.
package net.minecraft.client.gui;

public class Font {
}
