// Stand-in for Roguelike Dungeons: Exit, only the members the mod uses.
package com.greymerk.roguelike.dungeon.layout;

import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;

public record Exit(ExitType type, Coord origin, Cardinal dir) {
    public static Exit of(ExitType type, Coord origin, Cardinal dir) { return new Exit(type, origin, dir); }
}
