package com.evtetec.v263;

import com.evtetec.opt.StructureCompat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * {@link StructureCompat} implementation for this game version.
 *
 * <p>{@code cellWidthOrZero} always reports zero, so no cell-width rounding is applied.
 * {@code climateIdentity} uses the {@link RandomState} itself as the identity.
 */
public final class StructureCompat263 implements StructureCompat {
    @Override
    public int cellWidthOrZero(NoiseBasedChunkGenerator generator) {
        // Zero means no cell width, so callers apply no rounding.
        return 0;
    }

    @Override
    public Object climateIdentity(RandomState randomState) {
        // Each RandomState is its own identity, so climate sharing only happens between references
        // to the same instance.
        return randomState;
    }

    @Override
    public StructureTemplateManager getStructureTemplateManager(MinecraftServer server) {
        // Plain delegation; this version exposes the manager directly on the server.
        return server.getStructureTemplateManager();
    }
}
