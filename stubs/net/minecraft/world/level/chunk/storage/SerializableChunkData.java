// Stand-in for the game (Minecraft): SerializableChunkData, only the members the mod uses.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.level.chunk.PalettedContainerFactory;

public class SerializableChunkData {

    public PalettedContainerFactory containerFactory;

    public PalettedContainerFactory containerFactory() { return containerFactory; }
}
