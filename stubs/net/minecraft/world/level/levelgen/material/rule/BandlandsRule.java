// Stand-in for the game (Minecraft): BandlandsRule (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

public class BandlandsRule {
}
