// Stand-in for the game (Minecraft): HolderLookup, only the members the mod uses.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        <T> Optional<Holder<T>> get(ResourceKey<T> key);

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return new RegistryOps<>(ops, this); }
    }
}
