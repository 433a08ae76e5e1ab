// Stand-in for the game (Minecraft): SimpleDensityFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public enum SimpleDensityFunction implements DensityFunction {
    BEARDIFIER;

    public Interval range() { return new Interval(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY); }

    public int domainAxes() { return 7; }
}
