// Stand-in for Roguelike Dungeons: IBounded, only the members the mod uses.
package com.greymerk.roguelike.editor.boundingbox;

import com.greymerk.roguelike.editor.Coord;

public interface IBounded {
    Coord getStart();

    Coord getEnd();
}
