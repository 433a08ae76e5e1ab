// Stand-in for Roguelike Dungeons: WorldEditor, only the members the mod uses.
package com.greymerk.roguelike.editor;

import net.minecraft.server.level.ServerLevel;

public abstract class WorldEditor implements IWorldEditor {
    public static IWorldEditor of(ServerLevel level) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
