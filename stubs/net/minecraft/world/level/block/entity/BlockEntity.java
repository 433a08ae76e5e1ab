// Stand-in for the game (Minecraft): BlockEntity, only the members the mod uses.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
