// Stand-in for the game (Minecraft): GradientNoise (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class GradientNoise {
    /** The sixteen gradient directions of improved Perlin noise. */
    protected static final Gradient[] GRADIENT = {
        new Gradient(1, 1, 0), new Gradient(-1, 1, 0), new Gradient(1, -1, 0), new Gradient(-1, -1, 0),
        new Gradient(1, 0, 1), new Gradient(-1, 0, 1), new Gradient(1, 0, -1), new Gradient(-1, 0, -1),
        new Gradient(0, 1, 1), new Gradient(0, -1, 1), new Gradient(0, 1, -1), new Gradient(0, -1, -1),
        new Gradient(1, 1, 0), new Gradient(0, -1, 1), new Gradient(-1, 1, 0), new Gradient(0, -1, -1)};

    protected final byte[] perms = new byte[256];
    protected final double offsetX;
    protected final double offsetY;
    protected final double offsetZ;

    protected GradientNoise(RandomSource random) {
        offsetX = random.nextFloat() * 256.0;
        offsetY = random.nextFloat() * 256.0;
        offsetZ = random.nextFloat() * 256.0;
        for (int i = 0; i < 256; i++) perms[i] = (byte) i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            byte b = perms[i];
            perms[i] = perms[i + j];
            perms[i + j] = b;
        }
    }

    protected record Gradient(int x, int y, int z) {
    }
}
