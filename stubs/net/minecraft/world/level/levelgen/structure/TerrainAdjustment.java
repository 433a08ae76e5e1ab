// Stand-in for the game (Minecraft): TerrainAdjustment, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment { NONE, BURY, BEARD_THIN, BEARD_BOX, ENCAPSULATE }
