package com.evtetec.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Hands the game's column fill a shorter array: positions come from the wrapped provider, but a
 * direct fill computes only as many rows as the array it is given holds, so the rows above the
 * sky or plateau cut are never sampled.
 */
public final class TruncatedProvider implements DensityFunction.ContextProvider {
    private final DensityFunction.ContextProvider inner;

    public TruncatedProvider(DensityFunction.ContextProvider inner) {
        this.inner = inner;
    }

    @Override
    public DensityFunction.FunctionContext forIndex(int index) {
        // Positions are passed through unchanged, so index i names the same position in both
        // providers.
        return inner.forIndex(index);
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction function) {
        // Bounded by the array given, not by the inner provider: an array of 10 computes only
        // indices 0 to 9.
        for (int i = 0; i < values.length; i++) {
            values[i] = function.compute(inner.forIndex(i));
        }
    }
}
