// Stand-in for the game (Minecraft): TrialSpawnerBlockEntity, only the members the mod uses.
package net.minecraft.world.level.block.entity;

public class TrialSpawnerBlockEntity extends BlockEntity {
}
