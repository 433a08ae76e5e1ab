// Stand-in for the game (Minecraft): ScreenRectangle, only the members the mod uses.
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
