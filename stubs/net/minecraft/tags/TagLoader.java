// Stand-in for the game (Minecraft): TagLoader, only the members the mod uses.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader<T> {

    /** The stand-in has no data packs: no tag files. */
    public Map<Object, Object> load(ResourceManager manager) { return new HashMap<>(); }

    /** Tags built from the loaded files; with none loaded, none. */
    public Map<Object, Object> build(Map<Object, Object> loaded) { return new HashMap<>(); }
}
