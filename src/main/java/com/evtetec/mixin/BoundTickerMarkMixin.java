/*
 * Makes LevelChunk$BoundTickingBlockEntity implement VanillaTickerMark, adding no fields or
 * methods, so instanceof checks recognise it.
 */
package com.evtetec.mixin;

import com.evtetec.compat.ticker.VanillaTickerMark;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickerMarkMixin implements VanillaTickerMark {}
