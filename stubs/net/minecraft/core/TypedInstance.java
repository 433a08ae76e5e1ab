// Stand-in for the game (Minecraft): TypedInstance, only the members the mod uses.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface TypedInstance<T> {
    Holder<T> typeHolder();

    default boolean is(TagKey<T> tag) { return typeHolder().is(tag); }
}
