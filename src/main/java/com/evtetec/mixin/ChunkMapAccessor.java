package com.evtetec.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the player's view distance (in chunks). */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Multiply the result by 16.0 to get blocks, as the range checks in this package do; with a
     * view distance of 10 that gives 160 blocks.
     */
    @Invoker("getPlayerViewDistance")
    int evteTec$getPlayerViewDistance(ServerPlayer player);
}
