// Stand-in for the game (Minecraft): SculkPatchFeature, only the members the mod uses.
package net.minecraft.world.level.levelgen.feature;

public class SculkPatchFeature extends Feature<Object> {
}
