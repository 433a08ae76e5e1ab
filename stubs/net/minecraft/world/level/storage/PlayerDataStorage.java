// Stand-in for the game (Minecraft): PlayerDataStorage, only the members the mod uses.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {

    private final File playerDir;

    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir.toFile();
    }

    /** Writes the player as gzip NBT to {@code <uuid>.dat}. */
    public void save(Player player) {
        TagValueOutput out = TagValueOutput.createWithContext(null, null);
        player.saveWithoutId(out);
        try {
            Files.createDirectories(playerDir.toPath());
            // Unlike the game, this writes in place and throws rather than logging.
            NbtIo.writeCompressed(out.buildResult(), playerDir.toPath().resolve(player.getUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
