// Stand-in for the game (Minecraft): the client, Minecraft, only the members the mod uses.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Level level;
    public final Gui gui = new Gui();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The client thread's queue; the stand-in has no render loop, so the task runs now. */
    public void execute(Runnable task) {
        task.run();
    }
}
