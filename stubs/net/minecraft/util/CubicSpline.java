// Stand-in for the game (Minecraft): CubicSpline, only the members the mod uses.
package net.minecraft.util;

import java.util.List;

public interface CubicSpline<C> {
    float minValue();

    float maxValue();

    record Constant<C>(float value) implements CubicSpline<C> {
        public float minValue() { return value; }

        public float maxValue() { return value; }
    }

    record Multipoint<C>(C coordinate, float[] locations, List<CubicSpline<C>> values, float[] derivatives,
                         float minValue, float maxValue) implements CubicSpline<C> {
        /** Bounds taken from the values' bounds. */
        public Multipoint(C coordinate, float[] locations, List<CubicSpline<C>> values, float[] derivatives) {
            // Ignores locations and derivatives; the game's bounds also count the curve between
            // and beyond the points.
            this(coordinate, locations, values, derivatives,
                    (float) values.stream().mapToDouble(CubicSpline::minValue).min().orElse(0),
                    (float) values.stream().mapToDouble(CubicSpline::maxValue).max().orElse(0));
        }
    }
}
