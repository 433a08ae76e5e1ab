// Stand-in for the game (Minecraft): TickingTracker, only the members the mod uses.
package net.minecraft.server.level;

public class TickingTracker {
}
