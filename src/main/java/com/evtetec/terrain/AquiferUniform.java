package com.evtetec.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Answers aquifer questions for non-positive density from a uniform node set when the aquifer
 * offers one through {@link View}. The first answers (or all, with check_all) and then one in
 * 1024 are compared with the game's own; a difference switches the shortcut off for the run.
 * The plant option deliberately corrupts one answer to prove the checker works.
 */
public final class AquiferUniform {

    private AquiferUniform() {}

    /** Access to the aquifer's uniform answer and related data. */
    public interface View {
        /** The uniform answer for the cell, or null to let the game decide. */
        BlockState evteTec$uniformState(DensityFunction.FunctionContext context);

        int evteTec$skipAboveY();

        Aquifer.FluidPicker evteTec$picker();

        int evteTec$airCellKind(int sectionX, int sectionY, int sectionZ);
    }

    /**
     * The first 20000 answers are compared by default, or 2000 when RefereeDiet picks its second
     * value; a system property overrides this.
     */
    private static final long CHECK_FIRST =
            Long.getLong("structure_omg_optimization.terrain.aquifer_uniform.check_first",
                    RefereeDiet.first(20_000L, 2_000L));
    private static final boolean CHECK_ALL =
            Boolean.getBoolean("structure_omg_optimization.terrain.aquifer_uniform.check_all");
    private static final boolean PLANT = Boolean.getBoolean("structure_omg_optimization.terrain.aquifer_uniform.plant");

    /** Questions that reached the fast path. */
    public static final LongAdder CALLS = new LongAdder();
    /** Questions answered from the uniform node set instead of the game's body. */
    public static final LongAdder FAST = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong PLANTED = new AtomicLong();

    private static volatile boolean off;

    public static final String DIAG = System.getProperty("structure_omg_optimization.terrain.aquifer_uniform.diag", "");
    public static final boolean NOFLAG = "noflag".equals(DIAG);

    private static volatile boolean logged;
    private static long sampleSeq;
    private static final boolean MICRO = Boolean.getBoolean("structure_omg_optimization.micro_opts");
    private static long microCalls;
    private static long microFast;

    public static BlockState compute(Aquifer aquifer, DensityFunction.FunctionContext context, double density,
                                     Operation<BlockState> original) {
        // Only non-positive density reaches the uniform answer; any other density, or a
        // switched-off shortcut, always goes to the game.
        if (off || !OmgOpt.terrainAquiferUniform || density > 0.0 || !(aquifer instanceof View view)) {
            return original.call(aquifer, context, density);
        }
        // With micro opts the counters are updated in batches of 1024.
        if (MICRO) {
            // The batched counters are plain longs shared across threads, so their totals are
            // approximate.
            if (((++microCalls) & 1023L) == 0) CALLS.add(1024); } else { CALLS.increment(); }
        // With diag set to "null" the fast path is only counted, never used, to measure its cost.
        if ("null".equals(DIAG)) {
            return original.call(aquifer, context, density);
        }
        BlockState fast;
        try {
            fast = view.evteTec$uniformState(context);
        } catch (Throwable t) {
            // A failure while building the uniform answer disables the shortcut for the whole run.
            off = true;
            EvteTecOptimization.LOGGER.warn("[Structure OMG aquifer] uniform answer disabled: {}", t.toString());
            return original.call(aquifer, context, density);
        }
        if (fast == null) {
            return original.call(aquifer, context, density);
        }
        if (MICRO) {
            if (((++microFast) & 1023L) == 0) FAST.add(1024); } else { FAST.increment(); }
        // Exactly the thousandth fast answer is flipped between air and stone, so the referee must
        // catch it unless that answer falls outside the checks.
        if (PLANT && PLANTED.incrementAndGet() == 1_000L) {
            fast = fast.isAir() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        // The check against CHECK_FIRST and the increment are two steps, so concurrent threads may
        // compare a few answers beyond the limit.
        if (CHECK_ALL || CHECKED.get() < CHECK_FIRST) {
            long n = CHECKED.incrementAndGet();
            BlockState reference = original.call(aquifer, context, density);
            // The game's answer must be identical and must not request a fluid update, since the
            // fast path never requests one.
            if (reference == fast && !aquifer.shouldScheduleFluidUpdate()) {
                if (n == CHECK_FIRST) {
                    EvteTecOptimization.LOGGER.info(
                            "[Structure OMG aquifer] {} uniform answers compared with the game's, {} differences",
                            n, MISMATCHES.sum());
                }
                // The game's answer is returned even when it matches, so checked calls cost the
                // full game body.
                return reference;
            }
            MISMATCHES.increment();
            off = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG aquifer] the uniform answer DIFFERS from the game's ({} against {}, update flag {}) at {} {} {}; switched OFF for this run",
                    fast, reference, aquifer.shouldScheduleFluidUpdate(),
                    context.blockX(), context.blockY(), context.blockZ());
            // On a difference the game's answer is always returned, so the wrong fast answer never
            // reaches the world.
            return reference;
        }
        // After the first checks, one answer in 1024 is still compared with the game's.
        if (((++sampleSeq) & 1023L) == 0) {
            BlockState reference = original.call(aquifer, context, density);
            CHECKED.incrementAndGet();
            if (reference != fast || aquifer.shouldScheduleFluidUpdate()) {
                MISMATCHES.increment();
                off = true;
                EvteTecOptimization.LOGGER.error("[Structure OMG aquifer] the uniform answer DIFFERS from the game's later in the run ({} against {}, update flag {}) at {} {} {}; switched OFF for this run",
                        fast, reference, aquifer.shouldScheduleFluidUpdate(),
                        context.blockX(), context.blockY(), context.blockZ());
                return reference;
            }
            return fast;
        }
        // The summary is logged once, when fast answers first reach five million; a race can log
        // it twice.
        if (!logged && FAST.sum() >= 5_000_000L) {
            logged = true;
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG aquifer] {} aquifer questions, {} answered from a uniform node set, {} compared, {} differences",
                    CALLS.sum(), FAST.sum(), CHECKED.get(), MISMATCHES.sum());
        }
        return fast;
    }
}
