// Stand-in for the game (Minecraft): LayoutSettings, only the members the mod uses.
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    private boolean centered;
    private int paddingTop;

    public LayoutSettings alignHorizontallyCenter() {
        this.centered = true;
        return this;
    }

    public LayoutSettings paddingTop(int padding) {
        this.paddingTop = padding;
        return this;
    }
}
