// Stand-in for the game (Minecraft): ServerLevelAccessor, only the members the mod uses.
package net.minecraft.world.level;

public interface ServerLevelAccessor {
}
