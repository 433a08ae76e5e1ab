// Stand-in for the game (Minecraft): SimplexNoise, only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** Two-dimensional simplex noise over a shuffled permutation. */
public class SimplexNoise {
    private static final int[][] GRAD = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private final int[] p = new int[512];

    /**
     * Unlike the game, which draws three nextDouble offsets before this shuffle, the stub shuffles
     * at once, so the same seed gives a different permutation.
     */
    public SimplexNoise(RandomSource random) {
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = i + random.nextInt(256 - i);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        System.arraycopy(p, 0, p, 256, 256);
    }

    /** 26.3 form. */
    public float get(double x, double y) {
        return (float) getValue(x, y);
    }

    public double getValue(double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t), y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0, j1 = 1 - i1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2, x2 = x0 - 1.0 + 2.0 * G2, y2 = y0 - 1.0 + 2.0 * G2;
        int ii = i & 255, jj = j & 255;
        return 70.0 * (corner(p[ii + p[jj]] & 7, x0, y0) + corner(p[ii + i1 + p[jj + j1]] & 7, x1, y1)
                + corner(p[ii + 1 + p[jj + 1]] & 7, x2, y2));
    }

    private static double corner(int g, double x, double y) {
        double t = 0.5 - x * x - y * y;
        return t < 0 ? 0.0 : t * t * t * t * (GRAD[g][0] * x + GRAD[g][1] * y);
    }
}
