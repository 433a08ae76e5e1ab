package com.evtetec.mixin;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link PalettedContainer}'s private {@code registry} and {@code strategy} fields.
 */
@Mixin(PalettedContainer.class)
public interface PalettedContainerAccessor {
    /**
     * Read-only accessors; the prefix on the names avoids clashes with other mixins that touch the
     * same class.
     */
    @Accessor("registry") IdMap<?> evteTec$registry();
    @Accessor("strategy") PalettedContainer.Strategy evteTec$strategy();
}
