package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Aquifer answers taken from a uniform node set, checked against the game's own
 * answer. The first {@code CHECK_FIRST} answers (or all of them with
 * {@code check_all}) are compared; a difference or a set update flag is counted,
 * logged and switches the path off for the rest of the run, and the game's
 * answer is returned.
 *
 * Canary: {@code -Dstructure_omg_optimization.terrain.aquifer_uniform263.plant=true}
 * flips the 1000th fast answer.
 */
public final class AquiferUniform263 {
    private AquiferUniform263() {
    }

    private static final long CHECK_FIRST = RefereeDiet.first(20_000L, 2_000L);
    private static final boolean CHECK_ALL = Boolean.getBoolean("structure_omg_optimization.terrain.aquifer_uniform263.check_all");
    private static final boolean PLANT = Boolean.getBoolean("structure_omg_optimization.terrain.aquifer_uniform263.plant");

    /** Aquifer questions asked. */
    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder FAST = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong PLANTED = new AtomicLong();

    private static volatile boolean off;

    /**
     * The path is off once any difference has been seen, or while the game's own debug switch
     * disables fluid generation.
     */
    public static boolean usable() {
        return !off && !SharedConstants.DEBUG_DISABLE_FLUID_GENERATION;
    }

    /**
     * Only the first caller that finds the path on logs; `off` is never set back to false.
     */
    public static void disable(String why) {
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.warn("[Structure OMG aquifer 26.3] uniform answer disabled: {}", why);
        }
    }

    public static void asked() {
        CALLS.increment();
    }

    /**
     * Called with the uniform answer and a supplier of the game's. While checks
     * are due, the game's answer is computed and returned; after that the
     * uniform answer is returned unchecked.
     */
    public static BlockState answer(BlockState fast, Supplier<BlockState> reference,
            BooleanSupplier flag, int x, int y, int z) {
        FAST.increment();
        BlockState result = fast;
        // PLANTED counts across all threads, so exactly one answer per run is flipped: air becomes
        // stone and anything else becomes air, which the check is meant to catch.
        if (PLANT && PLANTED.incrementAndGet() == 1000L) {
            result = result.isAir() ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState();
        }

        // Checking and counting are separate steps, so threads racing here can compare a few more
        // than CHECK_FIRST answers. With `check_all` every answer is compared.
        if (!CHECK_ALL && CHECKED.get() >= CHECK_FIRST) {
            // This summary is logged once, on the first unchecked call after 5,000,000 fast
            // answers.
            if (!logged && FAST.sum() >= 5_000_000L) {
                logged = true;
                EvteTecOptimization.LOGGER.info("[Structure OMG aquifer 26.3] {} aquifer questions, {} answered from a uniform node set, {} compared, {} differences",
                        CALLS.sum(), FAST.sum(), CHECKED.get(), MISMATCHES.sum());
            }
            return result;
        }

        long checkedCount = CHECKED.incrementAndGet();
        BlockState ref = reference.get();
        // Block states are compared by identity. A set update flag counts as a difference even
        // when the states match.
        if (ref != result || flag.getAsBoolean()) {
            MISMATCHES.increment();
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG aquifer 26.3] the uniform answer DIFFERS from the game's "
                    + "({} against {}, update flag {}) at {} {} {}; switched OFF for this run",
                    result, ref, flag.getAsBoolean(), x, y, z);
            return ref;
        }
        // The count from incrementAndGet is unique, so only one thread logs this summary.
        if (checkedCount == CHECK_FIRST) {
            EvteTecOptimization.LOGGER.info("[Structure OMG aquifer 26.3] {} uniform answers compared with the game's, {} differences",
                    checkedCount, MISMATCHES.sum());
        }
        // While checks are due, the game's answer is returned even when the two answers match.
        return ref;
    }

    private static volatile boolean logged;
}
