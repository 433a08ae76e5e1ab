// Stand-in for the game (Minecraft): BitStorage, only the members the mod uses.
package net.minecraft.util;

public interface BitStorage {
    int getBits();
}
