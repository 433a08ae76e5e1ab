// Stand-in for the game (Minecraft): NoiseSettings, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int cellWidth, int cellHeight) {
    public int getCellWidth() { return cellWidth; }

    public int getCellHeight() { return cellHeight; }

    /** The part of this range inside the level's. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int lo = Math.max(minY, level.getMinY());
        int hi = Math.min(minY + height, level.getMaxY() + 1);
        return new NoiseSettings(lo, hi - lo, cellWidth, cellHeight);
    }
}
