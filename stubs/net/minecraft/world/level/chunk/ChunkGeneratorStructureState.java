// Stand-in for the game (Minecraft): ChunkGeneratorStructureState, only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGeneratorStructureState {

    public RandomState randomState;

    public RandomState randomState() { return randomState; }
}
