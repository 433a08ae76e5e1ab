// Stand-in for the game (Minecraft): GradientFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.Direction;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.TilingMode;

/** Goes from fromValue at fromCoordinate to toValue at toCoordinate along one axis. */
public record GradientFunction(Direction.Axis axis, int fromCoordinate, int toCoordinate, float fromValue,
                               float toValue, TilingMode tiling) implements DensityFunction {
    public Interval range() { return new Interval(Math.min(fromValue, toValue), Math.max(fromValue, toValue)); }

    public int domainAxes() { return 2; }
}
