// Stand-in for Roguelike Dungeons: DungeonSettingsDefault, only the members the mod uses.
package com.greymerk.roguelike.settings.dungeon;

import com.greymerk.roguelike.settings.ILevelSettings;

public class DungeonSettingsDefault {
    public DungeonSettingsDefault(int firstFloorY, int lastFloorDepth) {
    }

    public ILevelSettings getLevel(int y) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
