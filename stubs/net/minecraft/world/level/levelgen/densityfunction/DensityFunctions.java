// Stand-in for the game (Minecraft): DensityFunctions (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.core.Holder;
import net.minecraft.util.Interval;

public class DensityFunctions {
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public Interval range() { return function.value().range(); }

        public int domainAxes() { return function.value().domainAxes(); }
    }
}
