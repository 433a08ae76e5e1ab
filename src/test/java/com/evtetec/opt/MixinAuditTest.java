/*
 * Compares MixinAudit.run() with the mixin names read straight from both mixin JSON resources,
 * counting both the "mixins" and "client" arrays. The header line must give the total count, and
 * no mixin may get more than one report line. A mixin recorded through MixinDecisions.declined
 * must show as not applied by design.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The audit behind /omgopt audit reads the mod's mixin configs and reports every listed mixin. */
class MixinAuditTest {

    @Test
    void everyMixinOfBothConfigsIsCountedAndAnyProblemHasItsLine() throws Exception {
        List<String> listed = new ArrayList<>();
        // Both configs are read from the class path, just as the audit reads them, so the two
        // counts can be compared.
        for (String config : List.of("/structure_omg_optimization.mixins.json", "/terrain_opt.mixins.json")) {
            try (InputStream in = MixinAuditTest.class.getResourceAsStream(config)) {
                JsonObject cfg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String side : List.of("mixins", "client")) {
                    if (cfg.has(side)) for (JsonElement e : cfg.getAsJsonArray(side)) listed.add(e.getAsString());
                }
            }
        }
        // Recorded before run(), so the audit reports this mixin as left out on purpose.
        MixinDecisions.declined("com.evtetec.mixin.v263.SpawnerStructureFastPathMixin", "26.3 twin");
        List<String> report = MixinAudit.run();
        // The header carries the total number of listed mixins; the message shows the actual line
        // when it differs.
        assertTrue(report.get(0).startsWith("[Structure OMG audit] " + listed.size() + " mixin classes"), report.get(0));
        for (String name : listed) {
            // Matches indentation, a marker, the listed name and a colon. Dots are escaped so the
            // name matches literally, and a count above one would mean the mixin was reported
            // twice.
            long lines = report.stream().filter(l -> l.matches("\\s+\\S+\\s+" + name.replace(".", "\\.") + ":.*")).count();
            assertTrue(lines <= 1, name);
        }
        // The declined mixin shows under its name relative to the mixin package, with the "-"
        // marker.
        assertTrue(report.stream().anyMatch(l -> l.startsWith("  -  v263.SpawnerStructureFastPathMixin: not applied by design")));
        // Nothing is woven here, so a mixin with handlers of its own is reported with the ones not found.
        assertTrue(report.contains("  MISSING CommandsRegisterMixin: [Commands.evteTec$registerCommands]"), String.join("\n", report));
    }
}
