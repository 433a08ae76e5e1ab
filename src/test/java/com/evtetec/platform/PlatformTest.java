package com.evtetec.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        net.minecraftforge.fml.ModList.start(Set.of("c2me"));
        net.neoforged.fml.ModList.start(Set.of("structure_layout_optimizer"));
        Platform.bind(Platform.Loader.UNKNOWN);
        assertFalse(Platform.isModLoaded("c2me"));

        Platform.bind(Platform.Loader.FORGE);
        assertTrue(Platform.isModLoaded("c2me"));
        assertFalse(Platform.isModLoaded("structure_layout_optimizer"));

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

    private static Object detect(Path dir, String versionJson, boolean marker) throws Exception {
        return GameVersions.detect(GameVersion.class, dir, versionJson, marker);
    }
}
