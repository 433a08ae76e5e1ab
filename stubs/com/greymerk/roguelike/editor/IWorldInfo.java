// Stand-in for Roguelike Dungeons: the world information an IWorldEditor hands out, only the members the mod uses.
package com.greymerk.roguelike.editor;

import com.greymerk.roguelike.state.RoguelikeState;

public interface IWorldInfo {
    int getFirstFloorDepth();

    int getLastFloorDepth();

    RoguelikeState getState();
}
