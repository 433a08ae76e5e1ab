// Stand-in for Roguelike Dungeons: LevelSettings (the level setting kinds), only the members the mod uses.
package com.greymerk.roguelike.settings;

public enum LevelSettings {
    OAK;

    public static ILevelSettings fromType(LevelSettings type) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
