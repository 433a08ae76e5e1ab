// Stand-in for the game (Minecraft): ScopedDensityBuffer (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

/** A buffer lent by a sampler context for the length of a try block. */
public class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    ScopedDensityBuffer(int size) {
        super(size);
    }

    public void close() {
    }
}
