/*
 * Checks that JigsawDupRewind.State skips a pool element seen a second time in the same candidate
 * list, and that on that skip it still replays the random draws the game's placement attempt would
 * make. Each pair holds two generators with one seed. "game" makes the draws directly: a rotation
 * shuffle, then one jigsaw shuffle per rotation. "ours" goes through state.rotations. Afterwards
 * both must give the same next values. The check runs for a bare LegacyRandomSource and for a
 * WorldgenRandom wrapping one.
 */
package com.evtetec.v263;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;

/** A repeat of an element in one candidate list is skipped, its random draws replayed. */
class JigsawDupRewindTest {

    @Test
    void aRepeatLeavesTheRandomWhereTheGamesPlacementWould() {
        SinglePoolElement element = new SinglePoolElement();
        // Five jigsaws give each per-rotation shuffle a list to draw over, so a replay that left
        // out those draws would leave the two generators apart.
        for (int i = 0; i < 5; i++) {
            element.jigsaws.add(new StructureTemplate.JigsawBlockInfo(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, null, null)));
        }
        JigsawDupRewind.State state = new JigsawDupRewind.State();
        Iterator<?> candidates = List.of().iterator();
        List<Object> pieces = new ArrayList<>();
        RandomSource[][] pairs = {
            {new LegacyRandomSource(42L), new LegacyRandomSource(42L)},
            {new WorldgenRandom(new LegacyRandomSource(7L)), new WorldgenRandom(new LegacyRandomSource(7L))}};

        // The first sighting of element for this candidates iterator; both calls inside the loop
        // pass the same iterator and element, so both count as repeats.
        state.next(candidates, element, pieces);
        for (RandomSource[] pair : pairs) {
            RandomSource game = pair[0];
            RandomSource ours = pair[1];
            // The game's path: shuffle the rotations, then shuffle the element's jigsaws once for
            // each rotation, all on one generator.
            for (Rotation r : Rotation.getShuffled(game)) element.getShuffledJigsawBlocks(null, BlockPos.ZERO, r, game);

            state.next(candidates, element, pieces);
            // A repeat tries no rotation, so the list is empty, but the draws must still land on
            // ours; the lambda takes the generator as args[0] and makes the rotation shuffle with
            // it.
            List<Rotation> tried = state.rotations(ours, null, pieces, args -> Rotation.getShuffled((RandomSource) args[0]));
            assertEquals(List.of(), tried);
            // Two follow-up draws of different kinds must both agree, which holds only if both
            // generators consumed the same draws.
            assertEquals(game.nextLong(), ours.nextLong());
            assertEquals(game.nextInt(1000003), ours.nextInt(1000003));
        }
    }
}
