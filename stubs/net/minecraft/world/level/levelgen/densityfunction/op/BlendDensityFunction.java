// Stand-in for the game (Minecraft): BlendDensityFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record BlendDensityFunction(DensityFunction input) implements DensityFunction {
    public Interval range() { return input.range(); }

    public int domainAxes() { return input.domainAxes(); }
}
