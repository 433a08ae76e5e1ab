// Stand-in for the game (Minecraft): MaterialSystem (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material;

public class MaterialSystem {
}
