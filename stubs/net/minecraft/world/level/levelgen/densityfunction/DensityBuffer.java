// Stand-in for the game (Minecraft): DensityBuffer (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Arrays;

public class DensityBuffer {
    private float[] values;
    private int size;

    protected DensityBuffer(int size) {
        this.values = new float[size];
        this.size = size;
    }

    public static DensityBuffer createUnpooled(int size) {
        return new DensityBuffer(size);
    }

    public int size() { return size; }

    public float get(int index) { return values[index]; }

    public void set(int index, float value) { values[index] = value; }

    public void setRange(int start, int length, float value) {
        Arrays.fill(values, start, start + length, value);
    }

    public void fill(float value) {
        Arrays.fill(values, 0, size, value);
    }

    public void copyFrom(DensityBuffer other) {
        System.arraycopy(other.values, 0, values, 0, size);
    }
}
