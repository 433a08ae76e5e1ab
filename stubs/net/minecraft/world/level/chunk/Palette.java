// Stand-in for the game (Minecraft): Palette, only the members the mod uses.
package net.minecraft.world.level.chunk;

public interface Palette<T> {
    T valueFor(int id);
}
