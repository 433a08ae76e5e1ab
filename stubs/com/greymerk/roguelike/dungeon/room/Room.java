// Stand-in for Roguelike Dungeons: Room (the room kinds), only the members the mod uses.
package com.greymerk.roguelike.dungeon.room;

import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.settings.ILevelSettings;

public enum Room {
    ENTRANCE, STAIRWAY;

    public static IRoom getInstance(Room type, ILevelSettings settings) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    public static IRoom getInstance(Room type, ILevelSettings settings, Coord floorPos, Coord worldPos) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
