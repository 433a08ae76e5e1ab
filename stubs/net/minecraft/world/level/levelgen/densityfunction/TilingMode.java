// Stand-in for the game (Minecraft): TilingMode (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

public enum TilingMode { CLAMP_TO_EDGE }
