// Stand-in for the game (Minecraft): Portal, only the members the mod uses.
package net.minecraft.world.level.block;

public interface Portal {
}
