// Stand-in for Roguelike Dungeons: Floor, only the members the mod uses.
package com.greymerk.roguelike.dungeon;

import com.greymerk.roguelike.dungeon.cell.CellManager;
import com.greymerk.roguelike.editor.Coord;

public class Floor {
    private final Coord origin;
    private final CellManager cells;

    public Floor(Coord origin, CellManager cells) {
        this.origin = origin;
        this.cells = cells;
    }

    public Coord getOrigin() { return origin; }

    public CellManager getCells() { return cells; }
}
