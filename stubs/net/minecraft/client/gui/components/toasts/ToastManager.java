// Stand-in for the game (Minecraft): ToastManager, only the members the mod uses.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    final List<SystemToast> toasts = new ArrayList<>();
}
