// Stand-in for Roguelike Dungeons: RoomProvider, only the members the mod uses.
package com.greymerk.roguelike.dungeon.room;

import java.util.List;

import net.minecraft.util.RandomSource;

public interface RoomProvider {
    List<Room> getRooms(RandomSource rand, int count);
}
