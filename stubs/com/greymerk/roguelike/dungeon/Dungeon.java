// Stand-in for Roguelike Dungeons: Dungeon, only the members the mod uses.
package com.greymerk.roguelike.dungeon;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Dungeon implements Iterable<IRoom> {
    private final Coord pos;
    private final List<IRoom> rooms = new ArrayList<>();

    public Dungeon(Coord pos) {
        this.pos = pos;
    }

    public Coord getPos() { return pos; }

    @Override
    public Iterator<IRoom> iterator() { return rooms.iterator(); }

    public static boolean canSpawn(IWorldEditor editor, Coord pos) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    public static void generate(IWorldEditor editor, Coord pos) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
