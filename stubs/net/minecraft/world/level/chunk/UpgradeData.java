// Stand-in for the game (Minecraft): UpgradeData, only the members the mod uses.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
