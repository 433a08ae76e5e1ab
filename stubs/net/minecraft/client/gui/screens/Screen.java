// Stand-in for the game (Minecraft): Screen, only the members the mod uses.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft = Minecraft.getInstance();
    protected Font font = new Font();
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    protected void init() {
    }

    protected void repositionElements() {
    }

    public void tick() {
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * The widget is only added to a list here; Minecraft also draws it and sends it input.
     */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public ScreenRectangle getRectangle() {
        // This throws in the stub, unlike Minecraft, where it returns the screen's own bounds.
        // Layout code that centres elements in the screen therefore fails here.
        throw new UnsupportedOperationException("the stand-in has no window");
    }
}
