// Stand-in for the game (Minecraft): HolderSet, only the members the mod uses.
package net.minecraft.core;

public interface HolderSet<T> extends Iterable<Holder<T>> {

    default boolean contains(Holder<T> holder) {
        for (Holder<T> h : this) if (h == holder) return true;
        return false;
    }
}
