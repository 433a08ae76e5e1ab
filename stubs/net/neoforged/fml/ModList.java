// Stand-in for the NeoForge loader: answers from the mods the example host loaded.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {

    private static ModList instance;
    private final Set<String> mods;

    private ModList(Set<String> mods) {
        this.mods = Set.copyOf(mods);
    }

    /** Called by the host that acts as NeoForge, before any mod class is built. */
    public static void start(Set<String> loadedModIds) {
        instance = new ModList(loadedModIds);
    }

    public static ModList get() {
        if (instance == null) {
            throw new IllegalStateException("NeoForge is not running");
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }
}
