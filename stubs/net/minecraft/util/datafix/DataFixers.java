// Stand-in for the game (Minecraft): DataFixers, only the members the mod uses.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
    };

    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
