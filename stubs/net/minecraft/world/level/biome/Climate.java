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
        /** The stand-in list holds no parameter points to search. */
        public T findValueIndex(TargetPoint target) {
            // Always throws, unlike Minecraft, which answers the value whose parameters lie
            // closest to the target.
            throw new UnsupportedOperationException("the stand-in parameter list holds no points");
        }
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                          List<ParameterPoint> spawnTarget) {
        /** The climate at a quart position: each parameter computed at its block and quantized. */
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(quantizeCoord((float) temperature.compute(at)), quantizeCoord((float) humidity.compute(at)),
                    quantizeCoord((float) continentalness.compute(at)), quantizeCoord((float) erosion.compute(at)),
                    quantizeCoord((float) depth.compute(at)), quantizeCoord((float) weirdness.compute(at)));
        }
    }
}
