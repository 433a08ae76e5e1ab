// Stand-in for the game (Minecraft): FrameLayout, only the members the mod uses.
package net.minecraft.client.gui.layouts;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public class FrameLayout {
    /**
     * Empty here, so the element stays put; the game centres it in the rectangle.
     */
    public static void centerInRectangle(LayoutElement element, ScreenRectangle rectangle) {
    }
}
