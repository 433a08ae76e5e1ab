// Stand-in for the game (Minecraft): WorldgenRandom, a random that counts the draws of its source, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;
    private int count;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public int next(int bits) {
        ++count;
        // For other sources the game uses nextLong() >>> 64 - bits.
        return randomSource instanceof LegacyRandomSource l ? l.next(bits) : randomSource.nextInt() >>> 32 - bits;
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource != null) randomSource.setSeed(seed);
    }
}
