// Stand-in for the game (Minecraft): MagmaBlock, only the members the mod uses.
package net.minecraft.world.level.block;

public class MagmaBlock extends Block {
}
