// Stand-in for the game (Minecraft): SinglePoolElement, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement extends StructurePoolElement {
}
