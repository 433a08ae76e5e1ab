// Stand-in for the game (Minecraft): Holder, only the members the mod uses.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    /** A holder the stand-in builds always holds its value. */
    default boolean isBound() { return true; }
}
