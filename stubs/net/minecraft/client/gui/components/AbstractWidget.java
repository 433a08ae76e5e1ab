// Stand-in for the game (Minecraft): AbstractWidget, only the members the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements LayoutElement {
    private Component message;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
