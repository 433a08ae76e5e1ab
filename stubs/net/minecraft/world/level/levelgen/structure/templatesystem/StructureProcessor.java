// Stand-in for the game (Minecraft): StructureProcessor, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

public class StructureProcessor {

    /** A processor that changes nothing: each block stays as it is. */
    public StructureTemplate.StructureBlockInfo processBlock(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            BlockPos templatePos, StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
        return current;
    }

    public boolean evaluatesEntirePieceState() { return false; }

    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            List<StructureTemplate.StructureBlockInfo> originals, List<StructureTemplate.StructureBlockInfo> processed, StructurePlaceSettings settings) {
        return processed;
    }
}
