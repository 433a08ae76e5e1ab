// Stand-in for the game (Minecraft): UnaryFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record UnaryFunction(Type type, DensityFunction input, Interval range) implements DensityFunction {
    public int domainAxes() { return input.domainAxes(); }

    public enum Type { QUARTER_NEGATIVE, SQUEEZE }
}
