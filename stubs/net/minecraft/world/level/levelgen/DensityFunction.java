// Stand-in for the game (Minecraft): DensityFunction (26.2), only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    double compute(FunctionContext context);

    double minValue();

    double maxValue();

    default KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Throws here; every function in the game gives its codec.
        throw new UnsupportedOperationException("the stand-in has no codecs");
    }

    /** Rebuilds this node with every direct child passed through the visitor; a leaf is kept. */
    default DensityFunction mapChildren(Visitor visitor) {
        return this;
    }

    /** Visits every node, children first. */
    default DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(mapChildren(child -> child.mapAll(visitor)));
    }

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
    }

    interface SimpleFunction extends DensityFunction {
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }
}
