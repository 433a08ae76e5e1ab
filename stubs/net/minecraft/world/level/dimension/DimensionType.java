// Stand-in for the game (Minecraft): DimensionType, only the members the mod uses.
package net.minecraft.world.level.dimension;

public class DimensionType {
    /** Horizontal blocks of this dimension per block of a scale-1 dimension (8 in the Nether). */
    public final double coordinateScale;

    public DimensionType(double coordinateScale) {
        this.coordinateScale = coordinateScale;
    }

    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale / to.coordinateScale;
    }
}
