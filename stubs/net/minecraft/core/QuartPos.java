// Stand-in for the game (Minecraft): QuartPos, only the members the mod uses.
package net.minecraft.core;

public class QuartPos {

    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }
}
