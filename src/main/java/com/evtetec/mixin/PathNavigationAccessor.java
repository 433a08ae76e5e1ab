package com.evtetec.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a navigation's delayed-recomputation flag and the mob that owns it.
 */
@Mixin(PathNavigation.class)
public interface PathNavigationAccessor {
    /**
     * Accessor names must match the vanilla field names exactly; the prefixed method names avoid
     * clashes with other mixins.
     */
    @Accessor("hasDelayedRecomputation")
    boolean evteTec$hasDelayedRecomputation();

    @Accessor("mob")
    Mob evteTec$mob();
}
