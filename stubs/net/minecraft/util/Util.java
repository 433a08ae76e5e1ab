// Stand-in for the game (Minecraft): Util, only the members the mod uses.
package net.minecraft.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public class Util {
    /** Puts source in target's place; target's previous file, if any, becomes backup. */
    public static void safeReplaceFile(Path target, Path source, Path backup) {
        try {
            if (Files.exists(target)) Files.move(target, backup, StandardCopyOption.REPLACE_EXISTING);
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static long getMillis() { return System.nanoTime() / 1000000L; }

    /**
     * The common pool here, not the game's own IO pool.
     */
    public static Executor ioPool() { return ForkJoinPool.commonPool(); }
}
