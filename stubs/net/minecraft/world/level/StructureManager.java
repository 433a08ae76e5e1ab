// Stand-in for the game (Minecraft): StructureManager, only the members the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {

    public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }
}
