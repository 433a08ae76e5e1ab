// Stand-in for Roguelike Dungeons: RoguelikeState, only the members the mod uses.
package com.greymerk.roguelike.state;

import com.greymerk.roguelike.dungeon.Dungeon;

import java.util.ArrayList;
import java.util.List;

public class RoguelikeState {
    private final List<Dungeon> dungeons = new ArrayList<>();
    private boolean dirty;

    public void removeDungeon(Dungeon dungeon) { dungeons.remove(dungeon); }

    public void setDirty() { dirty = true; }
}
