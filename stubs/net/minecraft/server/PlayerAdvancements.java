// Stand-in for the game (Minecraft): PlayerAdvancements, only the members the mod uses.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlayerAdvancements {

    private final Path file;

    public PlayerAdvancements(Path file) {
        this.file = file;
    }

    /** Writes the (empty) progress as JSON. */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path playerSavePath;
}
