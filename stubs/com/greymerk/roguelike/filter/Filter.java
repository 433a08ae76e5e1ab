// Stand-in for Roguelike Dungeons: Filter, only the members the mod uses.
package com.greymerk.roguelike.filter;

import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.editor.boundingbox.IBounded;
import com.greymerk.roguelike.settings.ILevelSettings;

import net.minecraft.util.RandomSource;

/**
 * apply only throws here, while Roguelike Dungeons' Filter changes the world within the box.
 */
public enum Filter {
    SCULK;

    public static Filter get(Filter type) { return type; }

    public void apply(IWorldEditor editor, RandomSource rand, ILevelSettings settings, IBounded box) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
