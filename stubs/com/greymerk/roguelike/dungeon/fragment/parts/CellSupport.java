// Stand-in for Roguelike Dungeons: CellSupport, only the members the mod uses.
package com.greymerk.roguelike.dungeon.fragment.parts;

import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.theme.Theme;

import net.minecraft.util.RandomSource;

public class CellSupport {
    public static void generate(IWorldEditor editor, RandomSource rand, Theme theme, Coord origin) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
