// Stand-in for the game (Minecraft): DensityVolume (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A grid of sample points; y runs fastest, then x, then z. */
public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ,
                            int stepBlockX, int stepBlockY, int stepBlockZ) {
    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ) {
        this(sizeX, sizeY, sizeZ, minBlockX, minBlockY, minBlockZ, 1, 1, 1);
    }

    public int size() { return sizeX * sizeY * sizeZ; }

    public int blockX(int x) { return minBlockX + x * stepBlockX; }

    public int blockY(int y) { return minBlockY + y * stepBlockY; }

    public int blockZ(int z) { return minBlockZ + z * stepBlockZ; }

    public int maxBlockX() { return blockX(sizeX - 1); }

    public int maxBlockY() { return blockY(sizeY - 1); }

    public int maxBlockZ() { return blockZ(sizeZ - 1); }

    public int indexUnchecked(int x, int y, int z) {
        return (x + z * sizeX) * sizeY + y;
    }

    public int indexOfBlock(int blockX, int blockY, int blockZ) {
        return indexUnchecked((blockX - minBlockX) / stepBlockX, (blockY - minBlockY) / stepBlockY,
                (blockZ - minBlockZ) / stepBlockZ);
    }

    public boolean intersects(BoundingBox box) {
        return box != null && box.maxX() >= minBlockX && box.minX() <= maxBlockX() && box.maxY() >= minBlockY
                && box.minY() <= maxBlockY() && box.maxZ() >= minBlockZ && box.minZ() <= maxBlockZ();
    }
}
