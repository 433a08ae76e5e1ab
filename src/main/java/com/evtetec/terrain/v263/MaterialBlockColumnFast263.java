package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Switches and SAFETY-NET accounting for the 26.3 surface column fast path: the fast answer
 * MUST agree with the game's answer every time or the fast path is switched off for the run.
 */
public final class MaterialBlockColumnFast263 {
    private static final String P = "structure_omg_optimization.terrain.";

    /** Enables the fast path. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "surface_col_fast263");
    /** Check every column instead of a sample. */
    public static final boolean CHECK_ALL = Boolean.getBoolean(P + "surface_col_fast263.check_all");
    /** PLANTED FAULT: replace every non-air fast state with air so the check must catch it. Default off. */
    public static final boolean PLANT = "surface_col263"
            .equals(System.getProperty(P + "plant"));
    /** Mask for the sampled check cadence. */
    public static final int CHECK_MASK =
            (int) (RefereeDiet.every(4096L, 16384L) - 1L);

    public static final BlockState AIR = Blocks.AIR.defaultBlockState();
    public static final BlockState VOID_AIR = Blocks.VOID_AIR.defaultBlockState();

    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder CHECKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static volatile boolean off;

    private MaterialBlockColumnFast263() {
    }

    /** False once a mismatch has been caught. */
    public static boolean active() {
        return ENABLED && !off;
    }

    /** The safety net: the fast answer MUST equal the game's answer. */
    public static BlockState verify(BlockState fast, BlockState ref, int y) {
        // Air and void air are left as they are, so the planted fault only shows up on solid
        // states.
        if (PLANT && fast != AIR && fast != VOID_AIR) {
            fast = AIR;
        }
        CHECKS.increment();
        // Block states are compared by reference; shared block states are single instances, so
        // this compares states.
        if (fast != ref) {
            MISMATCHES.increment();
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG surface_col_fast263] DIFFERS at y={} (fast={} vs ref={}); switched OFF for this run",
                        y, fast, ref
                );
            }
            // Even after switching off, this call still returns the game's state.
            return ref; // the game's answer wins
        }
        return fast;
    }

    /** Records a heightmap mismatch and switches the fast path off for the run. */
    public static void verifyHeightmapMismatch(int y, int cachedTop, int actualTop) {
        // Any call here counts as both a check and a mismatch, since it is only made on a
        // difference.
        CHECKS.increment();
        MISMATCHES.increment();
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG surface_col_fast263] heightmap DIFFERS at y={} (cachedTop={} vs actualTop={}); switched OFF for this run",
                    y, cachedTop, actualTop
            );
        }
    }
}
