// Stand-in for the game (Minecraft): Feature, only the members the mod uses.
package net.minecraft.world.level.levelgen.feature;

public class Feature<FC> {
}
