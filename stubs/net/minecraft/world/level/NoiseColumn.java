// Stand-in for the game (Minecraft): NoiseColumn, only the members the mod uses.
package net.minecraft.world.level;

public class NoiseColumn {
}
