// Stand-in for the game (Minecraft): PathPackResources, only the members the mod uses.
package net.minecraft.server.packs;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

public class PathPackResources {
    /** The file of {@code id} under {@code root} ({@code <ns>/<path>}), or null when there is none. */
    public static Path getResource(Path root, Identifier id) {
        Path file = root.resolve(id.namespace()).resolve(id.path());
        return Files.isRegularFile(file) ? file : null;
    }
}
