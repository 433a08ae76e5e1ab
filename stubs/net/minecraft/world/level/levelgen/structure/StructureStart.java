// Stand-in for the game (Minecraft): StructureStart, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    public boolean valid;
    public BoundingBox boundingBox;

    /**
     * This stub returns a plain settable field, unlike the game's StructureStart, which is valid
     * exactly when it has pieces.
     */
    public boolean isValid() { return valid; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    public ChunkPos chunkPos;
    public final List<StructurePiece> pieces = new ArrayList<>();

    public ChunkPos getChunkPos() { return chunkPos; }

    public List<StructurePiece> getPieces() { return pieces; }

    /** The stand-in's pieces place no blocks. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunkPos) {
    }
}
