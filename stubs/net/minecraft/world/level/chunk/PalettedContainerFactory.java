// Stand-in for the game (Minecraft): PalettedContainerFactory, only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.RegistryAccess;

public class PalettedContainerFactory {

    /**
     * The registry access is ignored here and both strategies are empty, whereas the game builds
     * them from its registries.
     */
    public static PalettedContainerFactory create(RegistryAccess registryAccess) { return new PalettedContainerFactory(); }

    private final PalettedContainer.Strategy blockStatesStrategy = new PalettedContainer.Strategy();

    private final PalettedContainer.Strategy biomeStrategy = new PalettedContainer.Strategy();

    public PalettedContainer.Strategy blockStatesStrategy() { return blockStatesStrategy; }

    public PalettedContainer.Strategy biomeStrategy() { return biomeStrategy; }
}
