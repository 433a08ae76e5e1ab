// Stand-in for Roguelike Dungeons: ILevelSettings, only the members the mod uses.
package com.greymerk.roguelike.settings;

import com.greymerk.roguelike.dungeon.room.RoomProvider;

public interface ILevelSettings {
    RoomProvider getRooms();
}
