// Stand-in for the game (Minecraft): CampfireBlock, only the members the mod uses.
package net.minecraft.world.level.block;

public class CampfireBlock extends Block {
}
