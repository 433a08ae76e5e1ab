// Stand-in for the game (Minecraft): StructureStart, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public boolean valid;
    public BoundingBox boundingBox;

    public boolean isValid() { return valid; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    public ChunkPos chunkPos;
    public final List<StructurePiece> pieces = new ArrayList<>();

    public ChunkPos getChunkPos() { return chunkPos; }

    public List<StructurePiece> getPieces() { return pieces; }
}
