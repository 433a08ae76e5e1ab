// Stand-in for the game (Minecraft): RangeChoiceFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record RangeChoiceFunction(DensityFunction input, float minInclusive, float maxExclusive,
                                  DensityFunction whenInRange, DensityFunction whenOutOfRange)
        implements DensityFunction {
    public Interval range() {
        Interval a = whenInRange.range(), b = whenOutOfRange.range();
        return new Interval(Math.min(a.min(), b.min()), Math.max(a.max(), b.max()));
    }

    public int domainAxes() {
        return input.domainAxes() | whenInRange.domainAxes() | whenOutOfRange.domainAxes();
    }
}
