package com.evtetec.mixin;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** ServerLevel accessor for the navigating mobs and the navigation update flag. */
@Mixin(ServerLevel.class)
public interface ServerLevelNavAccessor {
    /**
     * The live set from ServerLevel, not a copy, so changes to it affect the level.
     */
    @Accessor("navigatingMobs")
    Set<Mob> evteTec$navigatingMobs();

    /**
     * Sets the level's flag that marks a navigation update in progress.
     */
    @Accessor("isUpdatingNavigations")
    void evteTec$setUpdatingNavigations(boolean updating);
}
