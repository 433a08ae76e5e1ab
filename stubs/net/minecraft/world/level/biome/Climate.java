// Stand-in for the game (Minecraft): Climate (26.2 sampler), only the members the mod uses.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Climate {
    public static long quantizeCoord(float coord) {
        return (long) (coord * 10000.0f);
    }

    public record Parameter(long min, long max) {
    }

    public static class ParameterPoint {
    }

    public static class ParameterList<T> {
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                          List<ParameterPoint> spawnTarget) {
    }
}
