// Stand-in for the game (Minecraft): SculkBehaviour, only the members the mod uses.
package net.minecraft.world.level.block;

public interface SculkBehaviour {
}
