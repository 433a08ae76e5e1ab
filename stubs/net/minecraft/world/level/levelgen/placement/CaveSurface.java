// Stand-in for the game (Minecraft): CaveSurface, only the members the mod uses.
package net.minecraft.world.level.levelgen.placement;

public enum CaveSurface { CEILING }
