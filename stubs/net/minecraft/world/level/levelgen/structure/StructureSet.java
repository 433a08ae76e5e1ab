// Stand-in for the game (Minecraft): StructureSet, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
