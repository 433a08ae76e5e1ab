// Stand-in for the game (Minecraft): SpawnerBlockEntity, only the members the mod uses.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity extends BlockEntity {
}
