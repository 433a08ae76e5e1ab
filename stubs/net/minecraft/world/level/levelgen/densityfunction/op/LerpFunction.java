// Stand-in for the game (Minecraft): LerpFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record LerpFunction(DensityFunction alpha, DensityFunction first, DensityFunction second)
        implements DensityFunction {
    public Interval range() {
        Interval a = first.range(), b = second.range();
        return new Interval(Math.min(a.min(), b.min()), Math.max(a.max(), b.max()));
    }

    public int domainAxes() { return alpha.domainAxes() | first.domainAxes() | second.domainAxes(); }
}
