package com.evtetec.roguelike;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.greymerk.roguelike.dungeon.cell.Cell;
import com.greymerk.roguelike.dungeon.cell.CellManager;
import com.greymerk.roguelike.dungeon.cell.CellState;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The potential cells that join two branches of a dungeon floor. */
class RoguelikeNearestPotentialsTest {

    @Test
    void aCellTouchingTwoBranchesWinsOverTheNearestPair() {
        CellManager cm = new CellManager();
        cell(cm, 0, 0, CellState.OBSTRUCTED);
        cell(cm, 4, 0, CellState.OBSTRUCTED);
        Cell left = cell(cm, 1, 0, CellState.POTENTIAL);
        Cell right = cell(cm, 3, 0, CellState.POTENTIAL);
        assertEquals(List.of(left, right), RoguelikeNearestPotentials.compute(cm));

        Cell bridge = cell(cm, 2, 1, CellState.POTENTIAL);
        cell(cm, 1, 1, CellState.OBSTRUCTED).addWalls(List.of(Cardinal.WEST, Cardinal.NORTH, Cardinal.SOUTH));
        cell(cm, 3, 1, CellState.OBSTRUCTED).addWalls(List.of(Cardinal.EAST, Cardinal.NORTH, Cardinal.SOUTH));
        assertEquals(List.of(bridge), RoguelikeNearestPotentials.compute(cm));
    }

    @Test
    void wallsAndASingleBranchLeaveNoPair() {
        CellManager cm = new CellManager();
        cell(cm, 0, 0, CellState.OBSTRUCTED);
        cell(cm, 1, 0, CellState.POTENTIAL).addWalls(List.of(Cardinal.WEST));
        cell(cm, 0, 1, CellState.POTENTIAL);
        assertEquals(List.of(), RoguelikeNearestPotentials.compute(cm));
    }

    private static Cell cell(CellManager cm, int x, int z, CellState state) {
        Cell c = new Cell(new Coord(x, 0, z), state, null);
        cm.add(c);
        return c;
    }
}
