// Stand-in for the game (Minecraft): the client's Gui, only the members the mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;
    private Overlay overlay;
    private final ToastManager toastManager = new ToastManager();

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
