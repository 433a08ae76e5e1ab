/*
 * Reads the Beardifier class file with ASM and compares its field and method names with the
 * declared members seen through reflection at runtime. Any runtime name missing from the file and
 * not matched by the accepted list is joined into a reason string such as "field a method b". That
 * string is computed once, cached and logged; the Moogs checks read and parse it after calling
 * foreign() so it is filled. A failure while reading is also stored as the reason, so it counts as
 * foreign.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.level.levelgen.Beardifier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Whether the loaded {@link Beardifier} class declares members that its class file does not,
 * i.e. members added at runtime by another mod. Members of this mod and a few known names are
 * accepted.
 */
public final class BeardifierMembers {

    private BeardifierMembers() {}

    /** True when every foreign member belongs to Moogs, Lithostitched or is a known accessor. */
    public static boolean onlyMoogs() {
        // Called for its side effect: it fills foreignReason, and null there means no foreign
        // member was found.
        foreign();
        String r = foreignReason;
        if (r == null) { return true; }
        // For "field moogs$x method getPieces", the split gives "field moogs$x" and "getPieces".
        // The first keeps its leading tag, which replaceFirst strips, leaving "moogs$x" and
        // "getpieces".
        for (String p : r.split(" (?:field|method) ")) {
            String n = p.replaceFirst("^(?:field|method) ", "").trim().toLowerCase(Locale.ROOT);
            if (n.isEmpty()) { continue; }
            if (!n.contains("moogs")
                    && !n.contains("lithostitched")
                    && !n.equals("getpieces")
                    && !n.equals("getjunctions")
                    && !n.equals("setaffectedbox")) {
                // A single name outside the accepted set rejects the whole list, including failure
                // text like "class bytes not found".
                return false;
            }
        }
        return true;
    }

    /** Like {@link #onlyMoogs()}, without accepting Lithostitched members. */
    public static boolean onlyMoogsStrict() {
        foreign();
        String r = foreignReason;
        if (r == null) { return true; }
        for (String p : r.split(" (?:field|method) ")) {
            String n = p.replaceFirst("^(?:field|method) ", "").trim().toLowerCase(Locale.ROOT);
            if (n.isEmpty()) { continue; }
            // Unlike onlyMoogs, a Lithostitched member here returns false.
            if (!n.contains("moogs")
                    && !n.equals("getpieces")
                    && !n.equals("getjunctions")
                    && !n.equals("setaffectedbox")) {
                return false;
            }
        }
        return true;
    }

    /** True when any foreign member mentions Moogs. */
    public static boolean moogsMembers() {
        foreign();
        String r = foreignReason;
        // Searches the whole reason text, so failure text counts as well.
        return r != null && r.toLowerCase(Locale.ROOT).contains("moogs");
    }

    private static volatile Boolean foreign;
    private static volatile String foreignReason;

    /** Computes once, and logs, whether the class carries foreign members. */
    public static boolean foreign() {
        Boolean f = foreign;
        if (f == null) {
            String reason = compute();
            // The reason is written before the flag, so a thread that reads a non-null flag also
            // sees the matching reason.
            foreignReason = reason;
            f = reason != null;
            foreign = f;
            if (f) {
                EvteTecOptimization.LOGGER.info(
                        "TerrainOpt: the Beardifier class carries a member of another mod ({}): the Beardifier column filter uses the hook-compatible views instead of its own arithmetic",
                        reason);
            }
        }
        return f;
    }

    private static boolean accepted(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("c2me")
                || n.contains("structure_omg_optimization")
                || n.equals("getpieceslist")
                || n.equals("getaffectedbox")
                || n.equals("getjunctionslist")
                || n.contains("omg$")
                || n.contains("evtetec$")
                || n.contains("mixinextras$");
    }

    /**
     * Compares the runtime members with those in the class file; returns the list of foreign
     * members, null when there are none, or the failure as text.
     */
    private static String compute() {
        // The class bytes are looked up as a resource of Beardifier's own loader, under its binary
        // name with dots turned into slashes.
        try (InputStream in = Beardifier.class.getClassLoader()
                .getResourceAsStream(Beardifier.class.getName().replace('.', '/') + ".class")) {
            if (in == null) { return "class bytes not found"; }
            Set<String> fields = new HashSet<>();
            Set<String> methods = new HashSet<>();
            // Only names are collected; code and debug data are skipped, and returning null
            // visitors skips member details.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature,
                                               Object value) {
                    fields.add(name);
                    return null;
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                                 String[] exceptions) {
                    methods.add(name);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);

            StringBuilder found = new StringBuilder();
            // Members are matched by name only, so a method added under the name of an existing
            // one is not reported.
            for (Field f : Beardifier.class.getDeclaredFields()) {
                if (fields.contains(f.getName())) { continue; }
                if (accepted(f.getName())) { continue; }
                found.append(" field ").append(f.getName());
            }
            for (Method m : Beardifier.class.getDeclaredMethods()) {
                if (methods.contains(m.getName())) { continue; }
                if (accepted(m.getName())) { continue; }
                found.append(" method ").append(m.getName());
            }
            // trim drops the leading space of the first entry; an empty result becomes null.
            return found.length() == 0 ? null : found.toString().trim();
        } catch (Throwable t) {
            return t.toString();
        }
    }
}
