// Stand-in for Roguelike Dungeons: RogueTower, only the members the mod uses.
package com.greymerk.roguelike.dungeon.tower;

import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.theme.Theme;

import net.minecraft.util.RandomSource;

public class RogueTower {
    public void generate(IWorldEditor editor, RandomSource rand, Theme theme, Coord origin) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
