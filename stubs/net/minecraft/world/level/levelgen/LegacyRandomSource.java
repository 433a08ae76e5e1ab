// Stand-in for the game (Minecraft): LegacyRandomSource, the 48-bit linear congruential random, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private final AtomicLong seed = new AtomicLong();

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public void setSeed(long seed) { this.seed.set((seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL); }

    public int next(int bits) {
        long s = seed.get() * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
        seed.set(s);
        return (int) (s >>> 48 - bits);
    }

    @Override
    public int nextInt() { return next(32); }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & bound - 1) == 0) return (int) ((long) bound * next(31) >> 31);
        int r;
        int v;
        do {
            r = next(31);
            v = r % bound;
        } while (r - v + (bound - 1) < 0);
        return v;
    }

    @Override
    public long nextLong() { return ((long) next(32) << 32) + next(32); }

    @Override
    public boolean nextBoolean() { return next(1) != 0; }

    @Override
    public float nextFloat() { return next(24) * 5.9604645E-8F; }

    @Override
    public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

    /** Polar method, one value a call. */
    @Override
    public double nextGaussian() {
        // The game keeps the second value of each pair for the next call, so draws after the first
        // one differ from the game's.
        double a;
        double b;
        double s;
        do {
            a = 2 * nextDouble() - 1;
            b = 2 * nextDouble() - 1;
            s = a * a + b * b;
        } while (s >= 1 || s == 0);
        return a * Math.sqrt(-2 * Math.log(s) / s);
    }

    @Override
    public RandomSource fork() { return new LegacyRandomSource(nextLong()); }

    @Override
    public PositionalRandomFactory forkPositional() {
        // The game returns a positional factory seeded from this source's next long; this stub
        // throws.
        throw new UnsupportedOperationException("positional forks are not made here");
    }
}
