// Stand-in for the game (Minecraft): TagLoader, only the members the mod uses.
package net.minecraft.tags;

import java.util.Map;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader<T> {

    public Map<Object, Object> load(ResourceManager manager) {
        // Throws here, where the game's loader reads the tag files.
        throw new UnsupportedOperationException("the stand-in does not load tags");
    }

    public Map<Object, Object> build(Map<Object, Object> loaded) {
        throw new UnsupportedOperationException("the stand-in does not load tags");
    }
}
