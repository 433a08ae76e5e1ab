// Stand-in for the game (Minecraft): LevelStorageSource, only the members the mod uses.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {

    /** A world folder and its level.dat files. */
    public record LevelDirectory(Path path) {
        public Path dataFile() { return path.resolve("level.dat"); }

        public Path oldDataFile() { return path.resolve("level.dat_old"); }
    }
}
