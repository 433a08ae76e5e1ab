// Stand-in for the game (Minecraft): WorldBorder, only the members the mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * No border by default here; Minecraft's default border is finite.
     */
    public double minX = Double.NEGATIVE_INFINITY;
    public double minZ = Double.NEGATIVE_INFINITY;
    public double maxX = Double.POSITIVE_INFINITY;
    public double maxZ = Double.POSITIVE_INFINITY;

    public BlockPos clampToBounds(double x, double y, double z) {
        return new BlockPos((int) Math.floor(Math.max(minX, Math.min(maxX, x))), (int) Math.floor(y),
                (int) Math.floor(Math.max(minZ, Math.min(maxZ, z))));
    }
}
