package com.evtetec.mixin;

import com.greymerk.roguelike.editor.MetaBlock;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lowers the block-update flag Roguelike's {@code WorldEditor.set(...)} uses for inert structural
 * blocks (air or solid blocks without block entity and not a signal source) from 3 to 18.
 *
 * <p>Only active with {@code OmgOpt.roguelikeAirFlag18}; {@code require = 0, remap = false}.
 */
@Pseudo
@Mixin(
        targets = "com/greymerk/roguelike/editor/WorldEditor",
        remap = false)
public abstract class RoguelikeMetaBlockFlagMixin {

    /** {@code Block.UPDATE_ALL} — the vanilla full-flag constant. */
    private static final int FLAG_FULL = 3;

    /** 2 | 16: update clients, skip neighbour shape updates. */
    private static final int FLAG_INERT_STRUCTURAL = 18;

    /** Total of downgraded placements; logged at every power of two. */
    private static final AtomicLong DOWNGRADED = new AtomicLong();

    /**
     * Both set overloads route here, so the gate and counter live in one place.
     */
    @WrapOperation(
            method = "set(Lcom/greymerk/roguelike/editor/Coord;Lcom/greymerk/roguelike/editor/MetaBlock;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/greymerk/roguelike/editor/MetaBlock;getFlag()I",
                    remap = false),
            require = 0)
    private int evteTec$downgradeInertStructuralFlag(MetaBlock block, Operation<Integer> original) {
        // The original getFlag is always called first, so its result passes through untouched
        // whenever any check fails.
        int flag = original.call(block);
        // --- gate off: pure pass-through (flag unchanged) ---
        if (!OmgOpt.roguelikeAirFlag18 || flag != FLAG_FULL) return flag;
        BlockState st = (block == null) ? null : block.getState();
        // A null block or state also keeps the original flag.
        if (!isInertStructural(st)) return flag; // fail-closed on anything not affirmatively inert
        long n = DOWNGRADED.incrementAndGet();
        // True exactly when n is a power of two, so logs come at 1, 2, 4, 8 and so on, which keeps
        // log volume logarithmic.
        if ((n & (n - 1L)) == 0L) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG Roguelike] inert structural flag downgraded: {} so far", n);
        }
        return FLAG_INERT_STRUCTURAL;
    }

    /**
     * Same downgrade for the {@code set(Coord, MetaBlock, Predicate)} overload.
     */
    @WrapOperation(
            method = "set(Lcom/greymerk/roguelike/editor/Coord;Lcom/greymerk/roguelike/editor/MetaBlock;Ljava/util/function/Predicate;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/greymerk/roguelike/editor/MetaBlock;getFlag()I",
                    remap = false),
            require = 0)
    private int evteTec$downgradeInertStructuralFlagPredicate(MetaBlock block, Operation<Integer> original) {
        // Delegating keeps one counter and one rule for both overloads.
        return evteTec$downgradeInertStructuralFlag(block, original);
    }


    /**
     * Conservative check (fail-closed): state not null, no block entity, not a signal source,
     * and either air or solid.
     */
    private static boolean isInertStructural(BlockState state) {
        // Every test below must pass affirmatively; any doubt returns false and keeps flag 3.
        if (state == null) return false;
        try {
            if (state.hasBlockEntity()) return false;
            if (state.isSignalSource()) return false;
            // Non-solid, non-air states such as fluids keep the full flag.
            return state.isAir() || state.isSolid();
        } catch (Throwable t) {
            return false;
        }
    }
}
