// Stand-in for the game (Minecraft): Mirror, only the members the mod uses.
package net.minecraft.world.level.block;

public enum Mirror {
}
