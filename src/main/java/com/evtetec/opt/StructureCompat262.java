/*
 * Answers each version-dependent structure query with one direct call on the game object passed
 * in, with no caching or fallback; StructureCompat.get() returns this unless the version bridge
 * picks another implementation.
 */
package com.evtetec.opt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Default implementation, used unless the version bridge picks another one.
 */
public final class StructureCompat262 implements StructureCompat
{
    @Override
    public int cellWidthOrZero(NoiseBasedChunkGenerator generator)
    {
        // Reads the width from the noise settings inside the generator's settings holder.
        return generator.generatorSettings().value().noiseSettings().getCellWidth();
    }

    @Override
    public Object climateIdentity(RandomState randomState)
    {
        // The sampler object itself serves as the climate identity.
        return randomState.sampler();
    }

    @Override
    public StructureTemplateManager getStructureTemplateManager(MinecraftServer server)
    {
        return server.getStructureManager();
    }
}
