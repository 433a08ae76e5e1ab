// Stand-in for the game (Minecraft): ChunkGenerator, only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * Biome source and sea level are caller-set fields here, not derived from generator settings.
 */
public class ChunkGenerator {

    /** The stand-in generator places no structure. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager structureTemplateManager, ResourceKey<Level> levelKey) {
    }

    public BiomeSource biomeSource;

    public BiomeSource getBiomeSource() { return biomeSource; }

    public int seaLevel;

    public int getSeaLevel() { return seaLevel; }
}
