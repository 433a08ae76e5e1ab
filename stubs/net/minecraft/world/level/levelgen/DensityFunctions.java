// Stand-in for the game (Minecraft): DensityFunctions (26.2), only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.StringRepresentable;

public class DensityFunctions {
    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction zero() {
        return constant(0.0);
    }

    public static DensityFunction add(DensityFunction argument1, DensityFunction argument2) {
        // The game turns an addition with a constant side into a simpler node; here it is always a
        // plain two-argument node.
        return new TwoArgument(TwoArgumentSimpleFunction.Type.ADD, argument1, argument2);
    }

    public static DensityFunction interpolated(DensityFunction input) {
        return new Marker(Marker.Type.Interpolated, input);
    }

    public static DensityFunction flatCache(DensityFunction input) {
        return new Marker(Marker.Type.FlatCache, input);
    }

    public static DensityFunction cache2d(DensityFunction input) {
        return new Marker(Marker.Type.Cache2D, input);
    }

    public static DensityFunction cacheOnce(DensityFunction input) {
        return new Marker(Marker.Type.CacheOnce, input);
    }

    public static DensityFunction cacheAllInCell(DensityFunction input) {
        return new Marker(Marker.Type.CacheAllInCell, input);
    }

    /** Without blending data the blended density is the input's. */
    public static DensityFunction blendDensity(DensityFunction input) {
        return new BlendDensity(input);
    }

    public interface BeardifierOrMarker extends DensityFunction {
    }

    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();

        default double compute(FunctionContext context) {
            return wrapped().compute(context);
        }

        default double minValue() {
            return wrapped().minValue();
        }

        default double maxValue() {
            return wrapped().maxValue();
        }
    }

    public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public DensityFunction mapChildren(Visitor visitor) {
            return new Marker(type, visitor.apply(wrapped));
        }

        public enum Type implements StringRepresentable {
            Interpolated("interpolated"), FlatCache("flat_cache"), Cache2D("cache_2d"),
            CacheOnce("cache_once"), CacheAllInCell("cache_all_in_cell");

            private final String name;

            Type(String name) { this.name = name; }

            public String getSerializedName() { return name; }
        }
    }

    public interface TwoArgumentSimpleFunction extends DensityFunction {
        Type type();

        DensityFunction argument1();

        DensityFunction argument2();

        enum Type { ADD, MUL, MIN, MAX }
    }

    record TwoArgument(Type type, DensityFunction argument1, DensityFunction argument2)
            implements TwoArgumentSimpleFunction {
        public double compute(FunctionContext context) {
            double a = argument1.compute(context), b = argument2.compute(context);
            return switch (type) {
                case ADD -> a + b;
                case MUL -> a * b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
            };
        }

        /**
         * MUL gets an unbounded range here, whereas the game derives it from the products of the
         * arguments' bounds.
         */
        public double minValue() {
            return type == Type.ADD ? argument1.minValue() + argument2.minValue()
                    : type == Type.MIN ? Math.min(argument1.minValue(), argument2.minValue())
                    : type == Type.MAX ? Math.max(argument1.minValue(), argument2.minValue())
                    : Double.NEGATIVE_INFINITY;
        }

        public double maxValue() {
            return type == Type.ADD ? argument1.maxValue() + argument2.maxValue()
                    : type == Type.MIN ? Math.min(argument1.maxValue(), argument2.maxValue())
                    : type == Type.MAX ? Math.max(argument1.maxValue(), argument2.maxValue())
                    : Double.POSITIVE_INFINITY;
        }

        public DensityFunction mapChildren(Visitor visitor) {
            return new TwoArgument(type, visitor.apply(argument1), visitor.apply(argument2));
        }
    }

    record Constant(double value) implements DensityFunction {
        public double compute(FunctionContext context) { return value; }

        public double minValue() { return value; }

        public double maxValue() { return value; }
    }

    record BlendDensity(DensityFunction input) implements DensityFunction {
        /**
         * The game passes the input's density through the context's blender; this stub returns it
         * unchanged.
         */
        public double compute(FunctionContext context) { return input.compute(context); }

        public double minValue() { return input.minValue(); }

        public double maxValue() { return input.maxValue(); }

        public DensityFunction mapChildren(Visitor visitor) {
            return new BlendDensity(visitor.apply(input));
        }
    }

    /**
     * With no mapChildren of its own, this node is a leaf to mapAll here, whereas the game also
     * maps the function inside the holder.
     */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public double compute(FunctionContext context) { return function.value().compute(context); }

        public double minValue() { return function.value().minValue(); }

        public double maxValue() { return function.value().maxValue(); }
    }

    public record Spline(CubicSpline<Spline.Coordinate> spline) implements DensityFunction {
        public double compute(FunctionContext context) {
            // The game evaluates the spline at the context; this stub throws.
            throw new UnsupportedOperationException("the stand-in does not evaluate splines");
        }

        public double minValue() { return spline.minValue(); }

        public double maxValue() { return spline.maxValue(); }

        public record Coordinate(DensityFunction function) {
        }
    }
}
