// Stand-in for the game (Minecraft): InterpolatedFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    public Interval range() { return input.range(); }

    public int domainAxes() { return input.domainAxes(); }
}
