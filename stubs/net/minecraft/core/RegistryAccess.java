// Stand-in for the game (Minecraft): RegistryAccess, only the members the mod uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {

    <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
}
