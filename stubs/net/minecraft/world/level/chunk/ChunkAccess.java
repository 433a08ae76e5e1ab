// Stand-in for the game (Minecraft): ChunkAccess, only the members the mod uses.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds chunk data in public fields that callers fill; the section array and post-processing lists
 * start empty and the height accessor null, so these must be set before section or height queries.
 */
public class ChunkAccess {
    public ChunkStatus persistedStatus;

    public ChunkStatus getPersistedStatus() { return persistedStatus; }

    public ChunkPos chunkPos;
    public LevelHeightAccessor heightAccessor;
    public LevelChunkSection[] sections = new LevelChunkSection[0];
    public final Map<Structure, StructureStart> starts = new HashMap<>();
    public final Map<Heightmap.Types, Heightmap> heightmapsByType = new EnumMap<>(Heightmap.Types.class);
    public ShortList[] postProcessing = new ShortList[0];

    public ChunkPos getPos() { return chunkPos; }

    public LevelHeightAccessor getHeightAccessorForGeneration() { return heightAccessor; }

    public LevelChunkSection[] getSections() { return sections; }

    public Map<Structure, StructureStart> getAllStarts() { return starts; }

    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmapsByType.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public void setHeightmap(Heightmap.Types type, long[] data) { getOrCreateHeightmapUnprimed(type).setRawData(data); }

    public void addPackedPostProcess(short packed, int sectionIndex) {
        if (postProcessing[sectionIndex] == null) postProcessing[sectionIndex] = new ShortArrayList();
        postProcessing[sectionIndex].add(packed);
    }

    public int getMinSectionY() { return heightAccessor.getMinY() >> 4; }

    public int getMaxSectionY() { return heightAccessor.getMaxY() >> 4; }

    public int getMinY() { return heightAccessor.getMinY(); }

    public int getMaxY() { return heightAccessor.getMaxY(); }

    public int getSectionsCount() { return sections.length; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    /** The highest block of the column in the given heightmap. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public final Map<Structure, LongSet> references = new HashMap<>();

    public Map<Structure, LongSet> getAllReferences() { return references; }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }

    /** Sets the state in its section and answers the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Swaps only the section's entry: flags are ignored and no heightmap is updated, unlike
        // the game's chunks.
        LevelChunkSection section = getSections()[getSectionIndexFromSectionY(pos.getY() >> 4)];
        return section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
