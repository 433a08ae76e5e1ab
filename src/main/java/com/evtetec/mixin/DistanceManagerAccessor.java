/*
 * Mixin accessor that returns the simulation chunk tracker a DistanceManager holds, so code
 * outside the class can read that private field.
 */
package com.evtetec.mixin;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.SimulationChunkTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes DistanceManager's private {@code simulationChunkTracker} field.
 */
@Mixin(DistanceManager.class)
public interface DistanceManagerAccessor {
    @Accessor("simulationChunkTracker")
    SimulationChunkTracker evteTec$simulationChunkTracker();
}
