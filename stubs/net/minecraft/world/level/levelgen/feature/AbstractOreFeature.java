// Stand-in for the game (Minecraft): AbstractOreFeature, only the members the mod uses.
package net.minecraft.world.level.levelgen.feature;

public class AbstractOreFeature {
}
