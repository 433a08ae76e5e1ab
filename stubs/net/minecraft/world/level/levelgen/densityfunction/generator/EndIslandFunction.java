// Stand-in for the game (Minecraft): EndIslandFunction (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction.generator;

public class EndIslandFunction {
}
