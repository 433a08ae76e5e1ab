// Stand-in for the game (Minecraft): LevelChunk, only the members the mod uses.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.server.level.FullChunkStatus;

/**
 * Heights come from the int arrays, with minY for a missing type, instead of the Heightmap objects
 * the game's chunk reads through ChunkAccess.
 */
public class LevelChunk extends ChunkAccess {
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Per structure, the packed positions of the chunks holding its starts. */
    public final Map<Structure, LongSet> references = new HashMap<>();
    /** Per type, 256 heights indexed by z * 16 + x. */
    public final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
    public int minY;

    {
        persistedStatus = ChunkStatus.FULL;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public Map<Structure, LongSet> getAllReferences() { return references; }

    public StructureStart getStartForStructure(Structure structure) { return starts.get(structure); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int[] h = heightmaps.get(type);
        return h == null ? minY : h[(z & 15) * 16 + (x & 15)];
    }

    public int getSectionIndex(int y) { return (y >> 4) - (minY >> 4); }

    public boolean unsaved;

    public void markUnsaved() { unsaved = true; }

    public FullChunkStatus fullStatus = FullChunkStatus.FULL;

    public FullChunkStatus getFullStatus() { return fullStatus; }
}
