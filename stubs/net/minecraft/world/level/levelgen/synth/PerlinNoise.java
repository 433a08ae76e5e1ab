// Stand-in for the game (Minecraft): PerlinNoise (26.2 and 26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class PerlinNoise extends GradientNoise implements Noise {
    private static final double ROUND_OFF = 33554432.0;
    private final ImprovedNoise[] noiseLevels = new ImprovedNoise[0];

    public PerlinNoise(RandomSource random) {
        super(random);
    }

    /** Keeps a coordinate within the range doubles hold exactly. */
    public static double wrap(double x) {
        return x - Math.floor(x / ROUND_OFF + 0.5) * ROUND_OFF;
    }

    public ImprovedNoise getOctaveNoise(int octave) {
        // Always null here; the game returns that octave's noise.
        return octave < noiseLevels.length ? noiseLevels[octave] : null;
    }

    public float get(double x, double y, double z) {
        throw new UnsupportedOperationException("the stand-in does not compute Perlin noise");
    }
}
