// Stand-in for the game (Minecraft): SimulationChunkTracker, only the members the mod uses.
package net.minecraft.server.level;

public class SimulationChunkTracker {
}
