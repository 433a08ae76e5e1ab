package com.evtetec.platform;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: makes a GameVersion class (the mod's, or one loaded afresh) detect the game version again. */
public final class GameVersions {

    private GameVersions() {
    }

    /** Forgets what was detected, as before the first detection. */
    public static void forget(Class<?> gameVersion) throws ReflectiveOperationException {
        set(gameVersion, "profile", null);
        set(gameVersion, "id", "unknown");
        set(gameVersion, "worldVersion", -1);
    }

    /** Detects afresh from a version.json with this id and no data version. */
    public static Object detect(Class<?> gameVersion, Path dir, String id) throws Exception {
        return detect(gameVersion, dir, "{\"id\":\"" + id + "\",\"world_version\":0}", false);
    }

    /** Detects afresh with this version.json (and the 26.3 marker class or not) on the context class path. */
    public static Object detect(Class<?> gameVersion, Path dir, String versionJson, boolean marker) throws Exception {
        Path root = Files.createTempDirectory(dir, "v");
        Files.writeString(root.resolve("version.json"), versionJson);
        if (marker) {
            Path cls = root.resolve("net/minecraft/util/Continuation.class");
            Files.createDirectories(cls.getParent());
            Files.write(cls, new byte[0]);
        }
        forget(gameVersion);
        Thread t = Thread.currentThread();
        ClassLoader before = t.getContextClassLoader();
        try (URLClassLoader cl = new URLClassLoader(new URL[] {root.toUri().toURL()}, null)) {
            t.setContextClassLoader(cl);
            return gameVersion.getMethod("profile").invoke(null);
        } finally {
            t.setContextClassLoader(before);
        }
    }

    private static void set(Class<?> c, String field, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
