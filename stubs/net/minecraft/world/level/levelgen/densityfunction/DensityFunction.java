// Stand-in for the game (Minecraft): DensityFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.Interval;

public interface DensityFunction {
    /** The values this function can take. */
    Interval range();

    /** Bit mask of the axes the value depends on: 1 x, 2 y, 4 z. */
    int domainAxes();
}
