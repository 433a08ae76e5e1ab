/*
 * Round-trips OmgConfig's file. A saved option must come back on reload after the in-memory value
 * has changed, an unrecognised key must be reported, and a save with the master switch off must
 * write only that switch. Each test backs up the real config file and restores it afterwards.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OmgConfigFileTest {

    @Test
    void savedValueComesBackOnReloadAndATypoIsReported() throws Exception {
        Path file = OmgConfig.configFile();
        String before = Files.exists(file) ? Files.readString(file) : null;
        int saved = OmgOpt.chunkMargin;
        try {
            OmgOpt.chunkMargin = 13;
            OmgConfig.save();
            // Appends a key that is no option, so reload must still apply the rest and name this
            // key.
            Files.writeString(file, Files.readString(file) + "\nuniversal.entity_indx=false\n");
            // Changed after saving, so only the reload can bring 13 back.
            OmgOpt.chunkMargin = 2;
            String reply = OmgConfig.reload();
            assertEquals(13, OmgOpt.chunkMargin);
            assertTrue(reply.contains("UNKNOWN KEYS (typo?): [universal.entity_indx]"), reply);
            // unknownKeys reads the file directly and returns the same single key.
            assertEquals(java.util.List.of("universal.entity_indx"), OmgConfig.unknownKeys(file));
        } finally {
            // Deletes the file if none existed before, then reloads so the in-memory options match
            // what is on disk.
            if (before == null) Files.delete(file); else Files.writeString(file, before);
            OmgConfig.reload();
            OmgOpt.chunkMargin = saved;
        }
    }

    @Test
    void saveWithTheMasterSwitchOffKeepsDefaultOnOptionsOnForLater() throws Exception {
        Path file = OmgConfig.configFile();
        String before = Files.exists(file) ? Files.readString(file) : null;
        try {
            Files.writeString(file, "enabled=false\n");
            // Reloads first, so the master switch is off before save writes the file.
            OmgConfig.reload();
            OmgConfig.save();
            // only the master switch is set: no option is written as an explicit false
            assertEquals(java.util.List.of("enabled=false"), Files.readAllLines(file).stream()
                    .filter(l -> !l.isBlank() && !l.startsWith("#")).toList());
        } finally {
            if (before == null) Files.delete(file); else Files.writeString(file, before);
            OmgConfig.reload();
        }
    }
}
