// Stand-in for the game (Minecraft): GenerationChunkHolder, only the members the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class GenerationChunkHolder {

    public ChunkStatus latestStatus;

    public ChunkStatus getLatestStatus() { return latestStatus; }
}
