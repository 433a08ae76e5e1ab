// Stand-in for the game (Minecraft): StaticCache2D, a square of values around a centre, only the members the mod uses.
package net.minecraft.util;

public class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;

    public StaticCache2D(int centerX, int centerZ, int radius) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.size = 2 * radius + 1;
    }

    public boolean contains(int x, int z) {
        return x >= minX && x < minX + size && z >= minZ && z < minZ + size;
    }

    public T get(int x, int z) {
        if (!contains(x, z)) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
        // Unlike the game's cache, an in-range get throws too, since nothing is stored.
        throw new UnsupportedOperationException("the stand-in cache holds no values");
    }
}
