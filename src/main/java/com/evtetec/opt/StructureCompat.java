package com.evtetec.opt;

import com.evtetec.platform.VersionBridge;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The version-dependent calls of the structure path, behind an interface
 * whose implementation is picked by {@link VersionBridge}.
 */
public interface StructureCompat
{
    /**
     * The holder idiom picks the implementation lazily on the first get() and only once.
     */
    final class Holder
    {
        /**
         * If the named class is not chosen, the 262 implementation is used.
         */
        private static final StructureCompat INSTANCE =
                VersionBridge.pick(
                        StructureCompat.class,
                        StructureCompat262::new,
                        "com.evtetec.v263.StructureCompat263");

        private Holder() { }
    }

    static StructureCompat get()
    {
        return Holder.INSTANCE;
    }

    /**
     * {@code cellWidth} of the generator's noise settings, or {@code 0} where it is not available.
     */
    int cellWidthOrZero(NoiseBasedChunkGenerator generator);

    /**
     * An object that identifies the climate sampling of a {@code RandomState}.
     */
    Object climateIdentity(RandomState randomState);

    /**
     * The server's {@link StructureTemplateManager}.
     */
    StructureTemplateManager getStructureTemplateManager(MinecraftServer server);
}
