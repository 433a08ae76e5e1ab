package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Keeps a list of worldgen methods out of the C2 compiler by adding compiler directives
 * to the running VM through the diagnostic command {@code compilerDirectivesAdd}. The
 * directives are written to a temporary file, which is deleted afterwards.
 *
 * Extra patterns can be given in {@code structure_omg_optimization.jit_c2_exclude_extra},
 * comma-separated; blank entries and entries with a quote or a newline are skipped.
 */
public final class JitDirectives {

    /** Method patterns excluded from C2 compilation. */
    private static final String[] C2_EXCLUDE = {
            "net/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate.placeInWorld",
            "net/minecraft/world/level/levelgen/feature/GeodeFeature.place",
            "net/minecraft/world/level/levelgen/feature/LakeFeature.place",
            "net/minecraft/world/level/levelgen/structure/structures/MineshaftPieces$MineShaftPiece.isInInvalidLocation",
            "dev/worldgen/lithostitched/worldgen/structure/AlternateJigsawGenerator$StructurePoolGenerator.findValidChildPiece",
            "com/telepathicgrunt/repurposedstructures/world/structures/pieces/PieceLimitedJigsawManager$Assembler.processList",
            "com/telepathicgrunt/repurposedstructures/world/features/NbtDungeon.place",
            // constructors of any class named DfcCompiled_*
            "DfcCompiled_*.<init>",
    };

    /**
     * Only read and written inside the synchronized apply(), so no volatile is needed.
     */
    private static boolean done;

    private JitDirectives() {
    }

    /**
     * Adds the directives once per JVM. Returns the message to report, or {@code null}
     * when already applied or when applying failed (the failure is logged).
     */
    public static synchronized String apply() {
        if (done) {
            return null;
        }
        // Set before the attempt, so a failed attempt is never retried in this JVM.
        done = true;
        Path file = null;
        try {
            StringBuilder patterns = new StringBuilder();
            int n = 0;
            for (String p : C2_EXCLUDE) {
                // Patterns are wrapped in double quotes as JSON strings; the built-in ones contain
                // no quote.
                patterns.append(n++ == 0 ? "" : ", ").append('"').append(p).append('"');
            }
            String extra = System.getProperty("structure_omg_optimization.jit_c2_exclude_extra", "");
            for (String p : extra.split(",")) {
                // Entries with a quote or newline would break the generated directives text, so
                // they are dropped rather than escaped.
                if (p.isBlank() || p.indexOf('"') >= 0 || p.indexOf('\n') >= 0) {
                    continue;
                }
                // Only the stored entry is trimmed, so " a " becomes "a"; n counts the extra
                // patterns as well.
                patterns.append(", \"").append(p.trim()).append('"');
                n++;
            }
            // Keys are unquoted, as the HotSpot directives parser accepts; Exclude under c2 keeps
            // matching methods out of C2 only.
            String json = "[\n"
                    + "  {\n"
                    + "    match: [" + patterns + "],\n"
                    + "    c2: { Exclude: true }\n"
                    + "  }\n"
                    + "]\n";
            file = Files.createTempFile("omg-jit-directives", ".json");
            Files.write(file, json.getBytes(StandardCharsets.UTF_8));
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(
                    "com.sun.management:type=DiagnosticCommand");
            // Arguments to the diagnostic command go as one String[], given by its signature; the
            // file path is the only argument.
            Object result = server.invoke(name, "compilerDirectivesAdd",
                    new Object[]{new String[]{file.toString()}},
                    new String[]{String[].class.getName()});
            return "JIT directives: " + n + " worldgen-only method patterns kept out of C2 ("
                    + String.valueOf(result).trim() + ")";
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG] JIT directives not applied: {}", t.toString());
            return null;
        } finally {
            if (file != null) {
                try {
                    // Deleted in every case, on success or failure; the VM reads the file during
                    // invoke, so it is not needed later.
                    Files.deleteIfExists(file);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
