// Stand-in for the game (Minecraft): RandomSource, only the members the mod uses.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    int nextInt(int bound);

    float nextFloat();

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    boolean nextBoolean();

    RandomSource fork();

    PositionalRandomFactory forkPositional();

    void setSeed(long seed);

    int nextInt();

    long nextLong();

    double nextDouble();

    double nextGaussian();
}
