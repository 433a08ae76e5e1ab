/*
 * Exposes values of the surface rule context as plain accessor methods: stone depth above and
 * below, surface depth, the last updated column, a secondary surface value, candidate biomes, the
 * current biome and a lookup.
 */
package com.evtetec.terrain;

import java.lang.invoke.MethodHandles;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Accessors into the surface rule context.
 */
public interface SurfaceContextView {

    int evteTec$stoneDepthAbove();

    int evteTec$stoneDepthBelow();

    int evteTec$surfaceDepth();

    long evteTec$lastUpdateXZ();

    double evteTec$surfaceSecondary();

    MethodHandles.Lookup evteTec$lookup();

    Set<Holder<Biome>> evteTec$possibleBiomes();

    Holder<Biome> evteTec$getBiome();
}
