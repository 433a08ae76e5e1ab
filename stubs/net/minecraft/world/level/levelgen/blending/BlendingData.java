// Stand-in for the game (Minecraft): BlendingData, only the members the mod uses.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
