/*
 * Drives the three coral handlers with counting operations. The suitability operation counts its
 * calls and returns 0.25, the conversions operation counts its calls and returns an empty list,
 * and the roll draws from the random it is given. The tests check that an unchanged neighbourhood
 * is computed once while the rolls still follow the plain random sequence, and that verify mode
 * calls the game and counts a mismatch.
 */
package com.evtetec.compat.carpetsky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The coral tick as CoralSpreaderCustomCalciteBlockMixin routes it. */
class CarpetSkyCoralOptTest {

    final ServerLevel level = new ServerLevel(null, Level.OVERWORLD);
    final BlockPos pos = new BlockPos(3, 70, 3);
    final AtomicInteger calculated = new AtomicInteger();
    final AtomicInteger looked = new AtomicInteger();
    /**
     * The fixed value of 0.25 means the roll beats it on roughly a quarter of the ticks, and only
     * those ticks reach the conversions.
     */
    final Operation<Double> suitability = args -> {
        calculated.incrementAndGet();
        return 0.25;
    };
    final Operation<Float> nextFloat = args -> ((RandomSource) args[0]).nextFloat();
    final Operation<List<Block>> conversions = args -> {
        looked.incrementAndGet();
        return new ArrayList<>();
    };

    /** One randomTick through the handlers: suitability, the roll, the conversions; the roll is returned. */
    float tick(RandomSource random) {
        double s = CarpetSkyCoralOpt.handleSuitability(level, pos, random, suitability);
        float roll = CarpetSkyCoralOpt.handleNextFloat(random, nextFloat);
        // As in the game, conversions are only looked at when the roll falls below the
        // suitability.
        if (roll < s) CarpetSkyCoralOpt.handleConversions(level, pos, random, conversions);
        return roll;
    }

    @Test
    void theSameNeighbourhoodIsAnsweredFromMemoryWithTheDrawsInOrder() {
        OmgOpt.carpetSkyOpt = true;
        OmgOpt.carpetSkyVerify = false;
        // Two randoms built from the same seed give the expected sequence. Equal rolls show that
        // the handlers draw neither extra floats nor fewer of them.
        RandomSource ours = RandomSource.create(7);
        RandomSource plain = RandomSource.create(7);
        for (int i = 0; i < 40; i++) {
            assertEquals(plain.nextFloat(), tick(ours));
        }
        assertEquals(1, calculated.get());
        // The count is 1 because, of the 40 ticks, only the first tick whose roll passes asks for
        // the conversions.
        assertEquals(1, looked.get());

        // A changed neighbour is a new neighbourhood: computed again.
        level.setBlock(pos.offset(1, 1, 1), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(plain.nextFloat(), tick(ours));
        assertEquals(2, calculated.get());
    }

    @Test
    void verifyRunsTheGameAndCountsADifference() {
        OmgOpt.carpetSkyOpt = true;
        OmgOpt.carpetSkyVerify = true;
        long before = OmgOpt.CARPETSKY_MISMATCH.get();
        // This first call caches 0.25 for this position.
        CarpetSkyCoralOpt.handleSuitability(level, pos, null, suitability);
        // With verify on, the game's value of 0.5 is returned, and its difference from the cached
        // 0.25 bumps the mismatch counter by one.
        assertEquals(0.5, CarpetSkyCoralOpt.handleSuitability(level, pos, null, args -> 0.5));
        assertEquals(before + 1, OmgOpt.CARPETSKY_MISMATCH.get());
        // The switch is static, so it is reset for later tests.
        OmgOpt.carpetSkyVerify = false;
    }
}
