// Stand-in for the game (Minecraft): BinaryFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record BinaryFunction(Type type, DensityFunction left, DensityFunction right) implements DensityFunction {
    public Interval range() {
        Interval a = left.range(), b = right.range();
        return switch (type) {
            case ADD -> new Interval(a.min() + b.min(), a.max() + b.max());
            case MIN -> new Interval(Math.min(a.min(), b.min()), Math.min(a.max(), b.max()));
            case MUL -> {
                float p1 = a.min() * b.min(), p2 = a.min() * b.max(), p3 = a.max() * b.min(), p4 = a.max() * b.max();
                yield new Interval(Math.min(Math.min(p1, p2), Math.min(p3, p4)), Math.max(Math.max(p1, p2), Math.max(p3, p4)));
            }
        };
    }

    public int domainAxes() { return left.domainAxes() | right.domainAxes(); }

    public enum Type { ADD, MUL, MIN }
}
