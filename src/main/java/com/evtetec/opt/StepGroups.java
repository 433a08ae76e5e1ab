package com.evtetec.opt;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/**
 * Caches the last structure-by-step map built for a registry and size, so
 * that it can be reused instead of being rebuilt for every chunk.
 */
public final class StepGroups
{
    public static final String PROP = "structure_omg_optimization.structure.step_groups";

    public static final boolean ENABLED = Boolean.getBoolean(PROP);

    public static final LongAdder HITS = new LongAdder();

    public static final LongAdder BUILDS = new LongAdder();

    /** The last registry and its map; only one entry is kept. */
    private static volatile Entry last;

    private StepGroups() { }

    public static Object get(Object registry, int size)
    {
        Entry e = last;

        // The registry is matched by identity, not equals, so a new registry object always misses
        // even with the same contents.
        if (e != null && e.registry == registry && e.size == size)
        {
            HITS.increment();

            return e.map;
        }

        return null;
    }

    public static Object put(Object registry, int size, Object built)
    {
        // Anything that is not a Map is passed through uncached, and the previous entry stays.
        if (registry == null || ! (built instanceof Map<?, ?> m))
        {
            return built;
        }

        // Keep an unmodifiable copy with immutable lists. If any value is not a
        // list or contains null, nothing is cached and the built map is returned as is.
        var copy = new HashMap<Object, Object>(Math.max(16, m.size() * 2));

        for (Map.Entry<?, ?> e : m.entrySet())
        {
            Object v = e.getValue();

            if (! (v instanceof List<?> l))
            {
                return built;
            }

            List<?> fixed;

            try
            {
                fixed = List.copyOf(l);
            }
            catch (NullPointerException ex)
            {
                // List.copyOf throws NullPointerException on a null element; such a list is handed
                // back unchanged and nothing is cached.
                return built;
            }

            copy.put(e.getKey(), fixed);
        }

        Object kept = Collections.unmodifiableMap(copy);

        // Replaces the single cached entry, so alternating between two registries or sizes
        // rebuilds the map each time.
        last = new Entry(registry, size, kept);
        BUILDS.increment();

        // The caller gets the unmodifiable copy, not what it built, so the reused map and the
        // first result act the same.
        return kept;
    }

    /** Drops the cached map. */
    public static void clear()
    {
        last = null;
    }

    public static String report()
    {
        return "[Structure OMG step groups] structure-by-step map built "
            + BUILDS.sum() + " times, reused for " + HITS.sum() + " chunks";
    }

    private static final class Entry
    {
        final Object registry;
        final int size;
        final Object map;

        Entry(Object registry, int size, Object map)
        {
            this.registry = registry;
            this.size = size;
            this.map = map;
        }
    }
}
