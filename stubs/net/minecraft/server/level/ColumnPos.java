// Stand-in for the game (Minecraft): ColumnPos, only the members the mod uses.
package net.minecraft.server.level;

/** A column packed in a long: x in the low half, z in the high half. */
public class ColumnPos {
    public static int getX(long packed) { return (int) packed; }

    public static int getZ(long packed) { return (int) (packed >>> 32); }
}
