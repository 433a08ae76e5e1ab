// Stand-in for the game (Minecraft): ProtoChunk, only the members the mod uses.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.Heightmap;

public class ProtoChunk extends ChunkAccess {

    /** One empty section a section of the height. */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor height,
                      PalettedContainerFactory containerFactory, BlendingData blendingData) {
        // Upgrade data, the container factory and blending data are dropped here, whereas the game
        // keeps them on the chunk.
        this.chunkPos = pos;
        this.heightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        this.postProcessing = new ShortList[sections.length];
    }

    public ShortList[] getPostProcessing() { return postProcessing; }

    public boolean hasPrimedHeightmap(Heightmap.Types type) { return heightmapsByType.containsKey(type); }
}
