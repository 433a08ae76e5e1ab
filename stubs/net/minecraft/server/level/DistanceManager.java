// Stand-in for the game (Minecraft): DistanceManager, only the members the mod uses.
package net.minecraft.server.level;

public class DistanceManager {

    private SimulationChunkTracker simulationChunkTracker;
}
