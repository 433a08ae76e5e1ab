// Stand-in for the game (Minecraft): LocalMobCapCalculator, only the members the mod uses.
package net.minecraft.world.level;

public class LocalMobCapCalculator {
}
