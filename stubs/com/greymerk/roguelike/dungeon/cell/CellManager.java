// Stand-in for Roguelike Dungeons: CellManager, only the members the mod uses.
package com.greymerk.roguelike.dungeon.cell;

import com.greymerk.roguelike.editor.Coord;

import java.util.ArrayList;
import java.util.List;

public class CellManager {
    private final List<Cell> cells = new ArrayList<>();

    public void add(Cell cell) { cells.add(cell); }

    public List<Cell> getCells() { return cells; }

    public List<Cell> getCells(CellState state) {
        List<Cell> out = new ArrayList<>();
        for (Cell c : cells) if (c.getState() == state) out.add(c);
        return out;
    }

    public Cell get(Coord pos) {
        for (Cell c : cells) if (c.getFloorPos().equals(pos)) return c;
        return new Cell(pos.copy(), CellState.EMPTY, null);
    }

    /** The obstructed cells grouped by connection. */
    public List<List<Cell>> getBranches() {
        List<List<Cell>> branches = new ArrayList<>();
        List<Cell> left = getCells(CellState.OBSTRUCTED);
        while (!left.isEmpty()) {
            List<Cell> branch = new ArrayList<>(List.of(left.remove(0)));
            for (int i = 0; i < branch.size(); i++) {
                Cell cur = branch.get(i);
                for (int j = left.size() - 1; j >= 0; j--) {
                    if (cur.connectedTo(left.get(j))) branch.add(left.remove(j));
                }
            }
            branches.add(branch);
        }
        return branches;
    }
}
