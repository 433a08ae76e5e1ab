// Stand-in for Roguelike Dungeons: Debug (off here), only the members the mod uses.
package com.greymerk.roguelike.debug;

import com.google.gson.JsonElement;
import com.greymerk.roguelike.editor.IWorldEditor;

public class Debug {
    public static boolean isOn() {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    public static void info(String message) { System.out.println(message); }

    public static void toFile(IWorldEditor editor, String name, JsonElement json) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
