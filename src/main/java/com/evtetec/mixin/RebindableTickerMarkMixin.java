package com.evtetec.mixin;

import com.evtetec.compat.ticker.VanillaTickerMark;
import com.evtetec.compat.ticker.WrapperTicker;

import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Implements {@code WrapperTicker} (exposes the current inner ticker) on the private
 * {@code RebindableTickingBlockEntityWrapper}. */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper")
public abstract class RebindableTickerMarkMixin implements VanillaTickerMark, WrapperTicker {
    @Shadow private TickingBlockEntity f_156444_; // the wrapped ticker
    /**
     * Returns whichever ticker the wrapper holds at the time of the call, which can change when
     * the wrapper is rebound.
     */
    @Override public TickingBlockEntity evteTec$inner() { return f_156444_; }
}
