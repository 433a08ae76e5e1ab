// Stand-in for the game (Minecraft): BitSetDiscreteVoxelShape, only the members the mod uses.
package net.minecraft.world.phys.shapes;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    public final int xSize, ySize, zSize, xMin, yMin, zMin, xMax, yMax, zMax;

    private BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize, int xMin, int yMin, int zMin, int xMax, int yMax, int zMax) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.xMin = xMin;
        this.yMin = yMin;
        this.zMin = zMin;
        this.xMax = xMax;
        this.yMax = yMax;
        this.zMax = zMax;
    }

    /**
     * Only records sizes and bounds, while the game's version also fills a bit set for each cell
     * inside them.
     */
    public static BitSetDiscreteVoxelShape withFilledBounds(int xSize, int ySize, int zSize, int xMin, int yMin, int zMin,
            int xMax, int yMax, int zMax) {
        return new BitSetDiscreteVoxelShape(xSize, ySize, zSize, xMin, yMin, zMin, xMax, yMax, zMax);
    }
}
