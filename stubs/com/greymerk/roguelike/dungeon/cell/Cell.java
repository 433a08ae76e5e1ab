// Stand-in for Roguelike Dungeons: Cell, only the members the mod uses.
package com.greymerk.roguelike.dungeon.cell;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public class Cell {
    private final Coord floorPos;
    private final CellState state;
    private final IRoom owner;
    private final Set<Cardinal> walls = EnumSet.noneOf(Cardinal.class);

    public Cell(Coord floorPos, CellState state, IRoom owner) {
        this.floorPos = floorPos;
        this.state = state;
        this.owner = owner;
    }

    public Coord getFloorPos() { return floorPos; }

    public CellState getState() { return state; }

    public Optional<IRoom> getOwner() { return Optional.ofNullable(owner); }

    public boolean hasWall(Cardinal dir) { return walls.contains(dir); }

    public void addWalls(Collection<Cardinal> dirs) { walls.addAll(dirs); }

    public Coord getWorldPos(Coord origin) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    /** Face neighbours with no wall between them on either side. */
    public boolean connectedTo(Cell other) {
        for (Cardinal dir : Cardinal.values()) {
            if (floorPos.copy().add(dir).equals(other.floorPos)) {
                return !hasWall(dir) && !other.hasWall(Cardinal.reverse(dir));
            }
        }
        return false;
    }
}
