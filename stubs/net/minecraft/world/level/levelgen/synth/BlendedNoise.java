// Stand-in for the game (Minecraft): BlendedNoise (26.2), only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.world.level.levelgen.DensityFunction;

public class BlendedNoise implements DensityFunction.SimpleFunction {
    public double compute(FunctionContext context) {
        throw new UnsupportedOperationException("the stand-in does not compute blended noise");
    }

    /**
     * Unbounded here; the game's bounds are finite.
     */
    public double minValue() { return Double.NEGATIVE_INFINITY; }

    public double maxValue() { return Double.POSITIVE_INFINITY; }
}
