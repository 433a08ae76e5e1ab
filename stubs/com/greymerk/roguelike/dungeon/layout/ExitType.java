// Stand-in for Roguelike Dungeons: ExitType, only the members the mod uses.
package com.greymerk.roguelike.dungeon.layout;

import com.greymerk.roguelike.dungeon.cell.Cell;
import com.greymerk.roguelike.editor.Cardinal;

public enum ExitType {
    DOOR, WALL, ALCOVE;

    public static boolean isValidDoor(Cell cell, Cell neighbor, Cardinal dir) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    public static boolean isValidAlcove(Cell cell, Cell neighbor, Cardinal dir) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    public static boolean isValidWall(Cell cell, Cell neighbor, Cardinal dir) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
