// Stand-in for the game (Minecraft): ConstantFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record ConstantFunction(float value) implements DensityFunction {
    public Interval range() { return new Interval(value, value); }

    public int domainAxes() { return 0; }
}
