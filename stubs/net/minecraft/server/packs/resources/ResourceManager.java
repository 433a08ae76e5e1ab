// Stand-in for the game (Minecraft): ResourceManager, only the members the mod uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    InputStream open(Identifier id) throws IOException;
}
