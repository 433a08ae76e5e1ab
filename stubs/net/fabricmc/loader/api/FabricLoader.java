// Stand-in for the Fabric loader: answers from the mods the example host loaded.
package net.fabricmc.loader.api;

import java.util.Set;

public final class FabricLoader {

    private static FabricLoader instance;
    private final Set<String> mods;

    private FabricLoader(Set<String> mods) {
        this.mods = Set.copyOf(mods);
    }

    /** Called by the host that acts as Fabric, before any entrypoint runs. */
    public static void start(Set<String> loadedModIds) {
        instance = new FabricLoader(loadedModIds);
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Fabric Loader is not running");
        }
        return instance;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }
}
