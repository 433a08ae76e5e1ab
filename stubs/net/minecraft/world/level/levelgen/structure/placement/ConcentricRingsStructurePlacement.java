// Stand-in for the game (Minecraft): ConcentricRingsStructurePlacement, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

public class ConcentricRingsStructurePlacement {
    private int distance;
    private int spread;
    private int count;
    private HolderSet<Biome> preferredBiomes;

    public int distance() { return distance; }

    public int spread() { return spread; }

    public int count() { return count; }

    public HolderSet<Biome> preferredBiomes() { return preferredBiomes; }
}
