// Stand-in for the game (Minecraft): LevelHeightAccessor, only the members the mod uses.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default int getSectionsCount() { return getHeight() >> 4; }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getMinY() { return minY; }

            public int getHeight() { return height; }
        };
    }
}
