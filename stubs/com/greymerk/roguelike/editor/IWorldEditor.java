// Stand-in for Roguelike Dungeons: IWorldEditor, only the members the mod uses.
package com.greymerk.roguelike.editor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public interface IWorldEditor {
    RandomSource getRandom(Coord pos);

    Coord findSurface(Coord pos);

    int getDungeonEntryDepth(Coord surface);

    IWorldInfo getInfo();

    ResourceKey<Level> getRegistryKey();

    boolean isChunkLoaded(Coord pos);

    boolean surroundingChunksLoaded(Coord pos);
}
