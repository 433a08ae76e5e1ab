/*
 * Implemented by tickers that wrap another; evteTec$inner returns the wrapped ticker.
 */
package com.evtetec.compat.ticker;

import net.minecraft.world.level.block.entity.TickingBlockEntity;

public interface WrapperTicker {
    TickingBlockEntity evteTec$inner();
}
