/*
 * Empty marker interface that BoundTickerMarkMixin adds to LevelChunk's bound ticking block
 * entity.
 */
package com.evtetec.compat.ticker;

public interface VanillaTickerMark {}
