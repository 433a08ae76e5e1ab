/*
 * Wraps the iterator that Level.tickBlockEntities takes over its ticker list, so DormantTickers
 * can supply its own iterator for plain ServerLevel instances. The DormantTickers is built lazily
 * from the level's block-ticking predicate, the simulation tracker's epoch, a vanilla-ticker
 * filter and the dimension name. Any throwable turns the feature off for this level for good, and
 * the original iterator is used from then on.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.DormantTickers;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.SimulationEpoch;

import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Level.class)
public abstract class LevelDormantTickersMixin {

    @Shadow @Final protected List<TickingBlockEntity> blockEntityTickers;

    @Unique
    private DormantTickers evteTec$dormant;

    @Unique
    private boolean evteTec$dormantFailed;

    /**
     * Several cases use the original iterator: feature off, an earlier failure, another list, a
     * ServerLevel subclass, or a null from begin. The first two also invalidate any built state.
     */
    @WrapOperation(
            method = "tickBlockEntities",
            at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;"),
            require = 0)
    private Iterator<TickingBlockEntity> evteTec$activeTickers(
            List<TickingBlockEntity> tickers, Operation<Iterator<TickingBlockEntity>> original) {
        if (!OmgOpt.dormantTickers || evteTec$dormantFailed) {
            if (evteTec$dormant != null) evteTec$dormant.invalidate();
            return original.call(tickers);
        }
        long t0 = System.nanoTime();
        try {
            Level self = (Level) (Object) this;
            // The exact-class check leaves ServerLevel subclasses on the original loop.
            if (tickers == this.blockEntityTickers && self instanceof ServerLevel level
                    && ((Object) self).getClass() == ServerLevel.class) {
                if (evteTec$dormant == null) {
                    SimulationEpoch src = (SimulationEpoch)
                            ((DistanceManagerAccessor) level.getChunkSource().chunkMap.getDistanceManager())
                                    .evteTec$simulationChunkTracker();
                    evteTec$dormant = new DormantTickers(
                            level::shouldTickBlocksAt,
                            src::evteTec$epoch,
                            DormantTickers::isVanillaTicker,
                            level.dimension().toString());
                }
                // The verify flag is passed through; null means DormantTickers declines this tick.
                Iterator<TickingBlockEntity> it = evteTec$dormant.begin(tickers, OmgOpt.dormantTickersVerify);
                if (it != null) {
                    // Time is counted only when the custom iterator is used.
                    OmgOpt.DORMANT_NANOS.addAndGet(System.nanoTime() - t0);
                    return it;
                }
            }
        } catch (Throwable t) {
            // Nothing shown clears this flag, so the level stays on the original loop afterwards.
            evteTec$dormantFailed = true;
            if (evteTec$dormant != null) evteTec$dormant.invalidate();
            OmgOpt.DORMANT_ERRORS.incrementAndGet();
            EvteTecOptimization.LOGGER.warn("[Structure OMG] dormant tickers switched off for this level after an error; the vanilla loop is used", t);
        }
        return original.call(tickers);
    }

}
