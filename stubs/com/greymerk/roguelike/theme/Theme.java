// Stand-in for Roguelike Dungeons: Theme, only the members the mod uses.
package com.greymerk.roguelike.theme;

public enum Theme {
    TOWER;

    public static Theme getTheme(Theme type) { return type; }
}
