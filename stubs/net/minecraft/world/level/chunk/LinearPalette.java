// Stand-in for the game (Minecraft): LinearPalette, only the members the mod uses.
package net.minecraft.world.level.chunk;

public class LinearPalette<T> implements Palette<T> {
    private final T[] values;

    public LinearPalette(T[] values) {
        this.values = values;
    }

    public T valueFor(int id) { return values[id]; }
}
