// Stand-in for the game (Minecraft): Overlay, only the members the mod uses.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
