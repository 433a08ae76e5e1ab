// Stand-in for the game (Minecraft): ValueOutput, only the members the mod uses.
package net.minecraft.world.level.storage;

public interface ValueOutput {
}
