/*
 * Implements SurfaceContextView on SurfaceRules.Context so that code outside the class can read
 * its private data. That data is the stone depths above and below, the surface depth,
 * lastUpdateXZ, the set of possible biomes, the secondary surface value and the current biome.
 * Each view method reads the shadowed field or calls the shadowed method directly, without
 * caching.
 */
package com.evtetec.mixin;

import com.evtetec.terrain.SurfaceContextView;

import java.lang.invoke.MethodHandles;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context")
public abstract class SurfaceContextAccess implements SurfaceContextView {

    @Shadow private int stoneDepthAbove;
    @Shadow private int stoneDepthBelow;
    @Shadow private int surfaceDepth;
    @Shadow private long lastUpdateXZ;
    @Shadow private Set<Holder<Biome>> possibleBiomes;

    @Shadow protected abstract double getSurfaceSecondary();
    @Shadow protected abstract Holder<Biome> getBiome();

    /**
     * Ungekapseltes Feld-Accessor.
     */
    @Override public int evteTec$stoneDepthAbove() { return this.stoneDepthAbove; }
    @Override public int evteTec$stoneDepthBelow() { return this.stoneDepthBelow; }
    @Override public int evteTec$surfaceDepth() { return this.surfaceDepth; }
    @Override public long evteTec$lastUpdateXZ() { return this.lastUpdateXZ; }
    /**
     * The secondary surface value and the biome come from calls to the context's own methods
     * rather than from stored fields.
     */
    @Override public double evteTec$surfaceSecondary() { return this.getSurfaceSecondary(); }
    /**
     * Because the lookup is created inside the context class, it carries that class's access
     * rights for building method handles.
     */
    @Override public MethodHandles.Lookup evteTec$lookup() { return MethodHandles.lookup(); }
    @Override public Set<Holder<Biome>> evteTec$possibleBiomes() { return this.possibleBiomes; }
    @Override public Holder<Biome> evteTec$getBiome() { return this.getBiome(); }
}
