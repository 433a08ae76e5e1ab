// Stand-in for the game (Minecraft): SmearedPerlinNoise (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SmearedPerlinNoise extends PerlinNoise {
    private final double fudgeYScale;

    public SmearedPerlinNoise(RandomSource random, double fudgeYScale) {
        super(random);
        this.fudgeYScale = fudgeYScale;
    }
}
