// Stand-in for the game (Minecraft): LegacySinglePoolElement, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.pools;

public class LegacySinglePoolElement extends SinglePoolElement {
}
