// Stand-in for Roguelike Dungeons: LayoutManager, only the members the mod uses.
package com.greymerk.roguelike.dungeon.layout;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Coord;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

public class LayoutManager {
    public static Codec<LayoutManager> CODEC;

    private final List<IRoom> rooms = new ArrayList<>();

    public LayoutManager(Coord surface, Coord entrance, int lastFloorDepth) {
    }

    public void addEntrance(IRoom entrance) { rooms.add(entrance); }

    public List<IRoom> getRooms() { return rooms; }
}
