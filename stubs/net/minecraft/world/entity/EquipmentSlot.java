// Stand-in for the game (Minecraft): EquipmentSlot, only the members the mod uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
}
