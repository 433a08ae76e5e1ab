// Stand-in for the game (Minecraft): LayoutElement, only the members the mod uses.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
}
