// Stand-in for Roguelike Dungeons: CellState, only the members the mod uses.
package com.greymerk.roguelike.dungeon.cell;

public enum CellState {
    EMPTY, POTENTIAL, OBSTRUCTED
}
