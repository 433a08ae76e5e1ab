package com.evtetec.terrain.mixin;

import com.evtetec.terrain.MacroCache;

/**
 * Replaces the vanilla constant 8 of the MacroFunction.instantiate cache: the entry
 * limit in {@code instantiate} and the initial capacity in the constructor. With
 * require = 0 a target that no longer matches leaves the vanilla values in place.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.commands.functions.MacroFunction.class)
public abstract class MacroFunctionCacheMixin {

    /**
     * Replaces the vanilla per-function entry limit of 8 with the configured maximum.
     */
    @org.spongepowered.asm.mixin.injection.ModifyConstant(
            method = "instantiate",
            constant = @org.spongepowered.asm.mixin.injection.Constant(intValue = 8),
            require = 0)
    private int evteTec$macroCacheMax(final int orig) {
        return MacroCache.MAX_FN_ENTRIES;
    }

    /**
     * Matches the initial capacity to the configured value so the map does not start at the
     * vanilla size.
     */
    @org.spongepowered.asm.mixin.injection.ModifyConstant(
            method = "<init>",
            constant = @org.spongepowered.asm.mixin.injection.Constant(intValue = 8),
            require = 0)
    private int evteTec$macroCacheInit(final int orig) {
        return MacroCache.INIT_FN_CAPACITY;
    }
}
