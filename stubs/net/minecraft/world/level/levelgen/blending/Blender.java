// Stand-in for the game (Minecraft): Blender, only the members the mod uses.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.util.context.ContextKey;

public class Blender {
    public static final ContextKey<Blender> CONTEXT_KEY = new ContextKey<>("blender");
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }

    public boolean isEmpty() { return this == EMPTY; }
}
