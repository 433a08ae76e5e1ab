package com.evtetec.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformTest {

    @AfterEach
    void rebindFabric() {
        Platform.bind(Platform.Loader.FABRIC);
    }

    @Test
    void isModLoadedAsksTheBoundLoaderOnly() {
        Platform.bind(Platform.Loader.UNKNOWN);
        net.minecraftforge.fml.ModList.start(Set.of("c2me"));
        assertFalse(Platform.isModLoaded("c2me"));

        Platform.bind(Platform.Loader.FORGE);
        assertTrue(Platform.isModLoaded("c2me"));
        assertFalse(Platform.isModLoaded("structure_layout_optimizer"));

        net.neoforged.fml.ModList.start(Set.of("structure_layout_optimizer"));
        Platform.bind(Platform.Loader.NEOFORGE);
        assertTrue(Platform.isModLoaded("structure_layout_optimizer"));
        assertFalse(Platform.isModLoaded("c2me"));
    }

    @Test
    void gameVersionTrustsDataVersionThenMarkerThenId(@TempDir Path dir) throws Exception {
        assertEquals(GameVersion.Profile.V263, detect(dir, "{\"id\":\"26.2.1\",\"world_version\":5023}", false));
        assertEquals(GameVersion.Profile.V263, detect(dir, "{\"id\":\"26.2.1\",\"world_version\":4700}", true));
        assertEquals(GameVersion.Profile.V262, detect(dir, "{\"id\":\"26.3.0\",\"world_version\":4700}", false));
        assertEquals(GameVersion.Profile.V263, detect(dir, "{\"id\":\"26.3.0\",\"world_version\":0}", false));
        assertEquals(GameVersion.Profile.V262, detect(dir, "{\"id\":\"26.2.0\",\"world_version\":0}", false));
        assertEquals("26.2.0", GameVersion.id());
    }

    /** Fresh detection with this version.json (and the 26.3 marker class or not) on the context class path. */
    private static GameVersion.Profile detect(Path dir, String versionJson, boolean marker) throws Exception {
        Path root = Files.createTempDirectory(dir, "cp");
        Files.writeString(root.resolve("version.json"), versionJson);
        if (marker) {
            Path cls = root.resolve("net/minecraft/util/Continuation.class");
            Files.createDirectories(cls.getParent());
            Files.write(cls, new byte[0]);
        }
        reset("profile", null);
        reset("id", "unknown");
        reset("worldVersion", -1);
        Thread t = Thread.currentThread();
        ClassLoader before = t.getContextClassLoader();
        try (URLClassLoader cl = new URLClassLoader(new URL[] {root.toUri().toURL()}, null)) {
            t.setContextClassLoader(cl);
            return GameVersion.profile();
        } finally {
            t.setContextClassLoader(before);
        }
    }

    private static void reset(String field, Object value) throws ReflectiveOperationException {
        Field f = GameVersion.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
