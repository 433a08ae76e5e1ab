// Stand-in for the game (Minecraft): RegistryOps, only the members the mod uses.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public class RegistryOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }
}
