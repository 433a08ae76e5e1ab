// Stand-in for the game (Minecraft): ServerStatsCounter, only the members the mod uses.
package net.minecraft.stats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServerStatsCounter {

    private final Path file;

    public ServerStatsCounter(Path file) {
        this.file = file;
    }

    /** Writes the (empty) statistics as JSON. */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            // Always writes empty stats here; the game writes the counted values.
            Files.writeString(file, "{\"stats\":{}}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
