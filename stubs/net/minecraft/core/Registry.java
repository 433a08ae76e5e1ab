// Stand-in for the game (Minecraft): Registry, only the members the mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import java.util.Optional;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    public Identifier getKey(T value) {
        for (Map.Entry<Identifier, T> e : entries.entrySet()) {
            if (e.getValue() == value) return e.getKey();
        }
        return null;
    }

    public Set<Identifier> keySet() { return entries.keySet(); }

    @Override
    public Iterator<T> iterator() { return entries.values().iterator(); }

    public int size() { return entries.size(); }

    /**
     * Each call builds a new holder, unlike Minecraft, which returns the same holder for a key.
     * HolderSet.contains compares by identity, so two lookups of one key don't match each other
     * there.
     */
    public Holder<T> getOrThrow(ResourceKey<T> key) {
        T value = entries.get(key.identifier());
        if (value == null) throw new IllegalStateException("Missing key in registry: " + key);
        return new Holder<>() {
            @Override public T value() { return value; }
            @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
            @Override public boolean is(TagKey<T> tag) { throw new UnsupportedOperationException("the stand-in registry holds no tags"); }
        };
    }

    private Identifier defaultKey;

    public Identifier getDefaultKey() { return defaultKey; }
}
