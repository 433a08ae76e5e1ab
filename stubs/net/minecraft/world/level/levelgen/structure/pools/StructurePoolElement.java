// Stand-in for the game (Minecraft): StructurePoolElement, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class StructurePoolElement {

    /** The element's jigsaw blocks, as its template holds them. */
    public final List<StructureTemplate.JigsawBlockInfo> jigsaws = new ArrayList<>();

    /** The jigsaw blocks in a random order (a Fisher-Yates shuffle drawing from random). */
    public List<StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager manager, BlockPos pos,
            Rotation rotation, RandomSource random) {
        // The game moves and turns each jigsaw by pos and rotation; here both are ignored.
        List<StructureTemplate.JigsawBlockInfo> list = new ArrayList<>(jigsaws);
        for (int i = list.size(); i > 1; i--) list.set(i - 1, list.set(random.nextInt(i), list.get(i - 1)));
        return list;
    }
}
