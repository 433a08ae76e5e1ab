/*
 * Checks how config values are looked up. A system property named with the
 * structure_omg_optimization. prefix beats the properties file under config/, and the file beats
 * the caller's default. FileOptionBridge.apply() copies file entries into system properties but
 * does not overwrite a property that is already set.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.tickbudget.TickBudget;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigPrecedenceTest {

    @Test
    void jvmPropertyBeatsTheFileWhichBeatsTheDefault() throws Exception {
        Path file = Path.of("config", "structure_omg_optimization.properties");
        Files.createDirectories(file.getParent());
        // The real config file is overwritten, so its previous text is kept here and written back
        // in the finally block, or the file is deleted if there was none.
        String before = Files.exists(file) ? Files.readString(file) : null;
        Files.writeString(file, "test.from_file=41\ntest.from_both=99\nterrain.surface_deep=false\nterrain.biome_fast=true\n");
        System.setProperty("structure_omg_optimization.test.from_both", "7");
        System.setProperty("structure_omg_optimization.terrain.biome_fast", "false");
        try {
            TickBudget.reloadConfig();
            // Set only in the file, so the file's 41 wins over the default of 3.
            assertEquals(41, TickBudget.configInt("test.from_file", 3));
            // Set in both places, so the property's 7 wins over the file's 99.
            assertEquals(7, TickBudget.configInt("test.from_both", 3));
            assertEquals(3, TickBudget.configInt("test.nowhere", 3));
            assertTrue(TickBudget.configBool("test.nowhere", true));

            FileOptionBridge.apply();
            assertEquals("false", System.getProperty("structure_omg_optimization.terrain.surface_deep"));
            // The file says true but the property was already false, so the bridge leaves the
            // property alone.
            assertEquals("false", System.getProperty("structure_omg_optimization.terrain.biome_fast"));
            // A key named in neither place stays unset, since the bridge copies only what the file
            // lists.
            assertNull(System.getProperty("structure_omg_optimization.terrain.interp_skip"));
            assertFalse(TickBudget.configBool("terrain.surface_deep", true));
        } finally {
            if (before == null) Files.delete(file); else Files.writeString(file, before);
            // Reloads after restoring the file, so later tests read the real config again.
            TickBudget.reloadConfig();
        }
    }
}
