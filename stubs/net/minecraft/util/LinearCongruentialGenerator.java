// Stand-in for the game (Minecraft): LinearCongruentialGenerator, only the members the mod uses.
package net.minecraft.util;

public class LinearCongruentialGenerator {
    /** One step of a 64-bit linear congruential generator, salted. */
    public static long next(long seed, long salt) {
        return seed * (seed * 6364136223846793005L + 1442695040888963407L) + salt;
    }
}
