/*
 * Compares JigsawListCache.Entry with two other sources of the same list. The Entry is built from
 * the palette and a rotation alone. The first source is the game's own per-origin computation,
 * copied here as game(). The second is JigsawListCache262.Entry, which is built from a game list
 * taken at one origin. For every rotation, the list asked for at a second, distant origin must
 * equal both. A second test checks that an entry matches only its own palette list object and that
 * each list it hands out is separate.
 */
package com.evtetec.v263;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.opt.JigsawListCache262;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.JigsawBlockInfo;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.junit.jupiter.api.Test;

class JigsawListCacheTest {

    /**
     * Two jigsaws at different offsets, one with an empty CompoundTag and one with null NBT, so
     * both NBT cases go through the lists.
     */
    final List<JigsawBlockInfo> palette = List.of(
            new JigsawBlockInfo(new StructureBlockInfo(new BlockPos(1, 0, 2), Blocks.STONE.defaultBlockState(), new CompoundTag())),
            new JigsawBlockInfo(new StructureBlockInfo(new BlockPos(4, 3, 0), Blocks.DIRT.defaultBlockState(), null)));

    /** The game's getJigsaws at an origin: each jigsaw turned and moved there. */
    List<JigsawBlockInfo> game(BlockPos origin, Rotation rotation) {
        // game(): each palette position is turned by the rotation, then offset by the origin; the
        // block state is rotated and the NBT is kept as it is.
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
        List<JigsawBlockInfo> out = new ArrayList<>();
        for (JigsawBlockInfo j : palette) {
            out.add(j.withInfo(new StructureBlockInfo(
                    StructureTemplate.calculateRelativePosition(settings, j.pos()).offset(origin),
                    j.state().rotate(rotation), j.info().nbt())));
        }
        return out;
    }

    @Test
    void entryGivesThe262TwinsListForEveryOrigin() {
        // The two origins differ on every axis and include negatives, so an entry that kept any
        // part of the build origin would give wrong positions at asked.
        BlockPos built = new BlockPos(100, 64, -30);
        BlockPos asked = new BlockPos(-7, 12, 500);
        for (Rotation rotation : Rotation.values()) {
            JigsawListCache262.Entry twin = JigsawListCache262.Entry.build(palette, game(built, rotation), built);
            JigsawListCache.Entry entry = JigsawListCache.Entry.build(palette, rotation);
            List<JigsawBlockInfo> ours = entry.list(asked);
            // Compared with the twin through JigsawListCache.same, and with a freshly computed
            // game list through plain equals.
            assertTrue(JigsawListCache.same(ours, twin.list(asked)), rotation.toString());
            assertEquals(game(asked, rotation), ours);
        }
    }

    @Test
    void entryMatchesItsOwnPaletteListOnlyAndHandsOutFreshLists() {
        JigsawListCache.Entry entry = JigsawListCache.Entry.build(palette, Rotation.NONE);
        assertTrue(entry.matches(palette));
        // An equal copy of the palette is refused, so matches checks the list's identity, not its
        // contents.
        assertFalse(entry.matches(new ArrayList<>(palette)));
        List<JigsawBlockInfo> first = entry.list(new BlockPos(0, 0, 0));
        // Removing from a list that was handed out leaves the next list at two entries, so callers
        // may change what they get.
        first.remove(0);
        assertEquals(2, entry.list(new BlockPos(0, 0, 0)).size());
    }
}
