package com.evtetec.roguelike;

import com.greymerk.roguelike.dungeon.cell.Cell;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Duck interface exposing the cell map of Roguelike Dungeons' cell managers to the
 * optimization code.
 */
public interface RoguelikeCellManagerDuck {
    /** Returns the raw cell map (64-bit position key → Cell). */
    Long2ObjectOpenHashMap<Cell> evteTec$getCellMap();

    /**
     * Looks up a single cell by position.
     */
    Cell evteTec$getCellAt(int x, int y, int z);
}
