package com.evtetec.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime detection of which Minecraft release we are running on: <b>26.2.x</b> or <b>26.3.x</b>.
 * {@link VersionBridge} uses this class to pick the matching implementation.
 *
 * <p>Detection reads the vanilla data version out of {@code version.json}. When that does not settle
 * it, the code falls back to a class that only 26.3.x ships ({@link #MARKER_263}) and to the version id
 * string. If nothing is recognised, the game is assumed to be 26.2.x.</p>
 */
public final class GameVersion {

    /** Which API profile the running game matches. */
    public enum Profile {
        V262,
        V263
    }

    /** Data versions at or above this value are treated as 26.3.x. */
    static final int WORLD_VERSION_263 = 5023;

    /**
     * The first match anywhere in the file wins. A nested object with the same key that comes
     * earlier would be read instead.
     */
    private static final Pattern WORLD = Pattern.compile("\"world_version\"\\s*:\\s*(\\d+)");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    /** A class present in 26.3.x only. */
    private static final String MARKER_263 = "net/minecraft/util/Continuation.class";

    /**
     * This is null until the first detection. It is the only field checked by the double-checked
     * lock in profile(). id, worldVersion and how are written before it, so a reader that sees a
     * non-null profile also sees them filled in.
     */
    private static volatile Profile profile;
    private static volatile String id = "unknown";
    private static volatile int worldVersion = -1;
    private static volatile String how = "not detected yet";

    private GameVersion() {
    }

    /** The profile for this runtime (detected once, on first use). */
    public static Profile profile() {
        // The volatile field is read once into a local, so the fast path costs one volatile read
        // and returns that same value.
        Profile p = profile;
        if (p == null) {
            synchronized (GameVersion.class) {
                p = profile;
                if (p == null) {
                    p = detect();
                    // This is assigned only after detect() has set id, worldVersion and how.
                    // Publishing it earlier would let another thread see the profile together with
                    // stale details.
                    profile = p;
                }
            }
        }
        return p;
    }

    public static boolean is263() {
        return profile() == Profile.V263;
    }

    /** The detected version id (e.g. {@code "26.2.0"}), or {@code "unknown"}. */
    public static String id() {
        // This call runs detection first, so the returned id is never read before it has been
        // filled in.
        profile();
        return id;
    }

    /** The detected vanilla world/data version, or {@code -1} when it could not be read. */
    public static int worldVersion() {
        profile();
        return worldVersion;
    }

    /** A one-line, human-readable description of what was detected and how. */
    public static String describe() {
        // id, worldVersion and how are read after profile(), so they reflect the finished
        // detection.
        Profile p = profile();
        return "Minecraft " + id
                + " (data version " + (worldVersion < 0 ? "unknown" : String.valueOf(worldVersion)) + ")"
                + " -> API profile " + (p == Profile.V263 ? "26.3" : "26.2")
                + " [" + how + "]";
    }

    /**
     * Detection must never fail the caller. Any Throwable, including linkage errors, falls back to
     * the 26.2 profile and is recorded in how.
     */
    private static Profile detect() {
        try {
            return detectUnsafe();
        } catch (Throwable t) {
            how = "detection failed (" + t.getClass().getSimpleName() + ": " + t.getMessage()
                    + ") - baseline 26.2 profile";
            return Profile.V262;
        }
    }

    private static Profile detectUnsafe() {
        String json = readVersionJson();
        if (json != null) {
            Matcher m = WORLD.matcher(json);
            if (m.find()) {
                try {
                    // The pattern admits only digits, but a long run can overflow int. In that
                    // case the value stays -1 and counts as unreadable.
                    worldVersion = Integer.parseInt(m.group(1));
                } catch (NumberFormatException ignored) {
                    worldVersion = -1;
                }
            }
            m = ID.matcher(json);
            if (m.find()) {
                id = m.group(1);
            }
        }

        // The marker is always probed, even when the data version has already decided the result,
        // because it also feeds the how text.
        boolean marker = resourceExists(MARKER_263);

        final Profile p;
        // The order matters. A data version of at least 5023 wins first. Next comes the marker,
        // then any positive data version (26.2). The id prefix is consulted only when the data
        // version is unknown, which is -1 or 0.
        if (worldVersion >= WORLD_VERSION_263) {
            // Data version of 26.3.x or later.
            p = Profile.V263;
            how = "version.json data version >= " + WORLD_VERSION_263
                    + (marker ? ", Continuation class present" : ", Continuation class NOT seen");
        } else if (marker) {
            // a 26.3-only class is present although the data version says otherwise - trust the class.
            p = Profile.V263;
            how = "Continuation class present although the data version is " + worldVersion
                    + " (a 26.3 snapshot / pre-release? only the releases 26.2.x and 26.3.x are supported)";
        } else if (worldVersion > 0) {
            // A real, older data version, and no 26.3-only class.
            p = Profile.V262;
            how = "version.json data version < " + WORLD_VERSION_263 + ", no Continuation class";
        } else if (id.startsWith("26.3")) {
            // The game reports itself as 26.3, but we could not read the data version.
            p = Profile.V263;
            how = "version id " + id;
        } else {
            // Could not see anything. The safe default is the 26.2 baseline.
            p = Profile.V262;
            how = "nothing recognised - baseline 26.2 profile";
        }
        return p;
    }

    // ---------------------------------------------------------------------------------------------
    // Resource access. Several class loaders are tried, then the Mixin service.
    // ---------------------------------------------------------------------------------------------

    private static ClassLoader[] loaders() {
        // Any of these loaders may be null, and callers skip null ones. The order is the first
        // place to look: own loader, then context, then system.
        ClassLoader own = GameVersion.class.getClassLoader();
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        return new ClassLoader[] { own, ctx, sys };
    }

    /** The {@code version.json} resource, if it can be read through a class loader or the Mixin service. */
    private static String readVersionJson() {
        for (ClassLoader cl : loaders()) {
            if (cl == null) continue;
            try (InputStream in = cl.getResourceAsStream("version.json")) {
                String s = slurp(in);
                // A resource without "world_version" is rejected, so a different version.json
                // found on another loader does not stop the search.
                if (s != null && s.contains("world_version")) return s;
            } catch (Throwable ignored) {
                // next loader
            }
        }
        // Fall back to the Mixin service's resource access.
        try {
            // Mixin is reached only through reflection, so this class still loads when Mixin is
            // absent. Any failure here simply means the resource was not found.
            Class<?> svc = Class.forName("org.spongepowered.asm.service.MixinService");
            Object service = svc.getMethod("getService").invoke(null);
            Class<?> iSvc = Class.forName("org.spongepowered.asm.service.IMixinService");
            try (InputStream in = (InputStream) iSvc.getMethod("getResourceAsStream", String.class)
                    .invoke(service, "version.json")) {
                String s = slurp(in);
                if (s != null && s.contains("world_version")) return s;
            }
        } catch (Throwable ignored) {
            // no version.json could be read by any strategy
        }
        return null;
    }

    private static boolean resourceExists(String name) {
        for (ClassLoader cl : loaders()) {
            if (cl == null) continue;
            try {
                if (cl.getResource(name) != null) return true;
            } catch (Throwable ignored) {
                // next loader
            }
        }
        try {
            Class<?> svc = Class.forName("org.spongepowered.asm.service.MixinService");
            Object service = svc.getMethod("getService").invoke(null);
            Class<?> iSvc = Class.forName("org.spongepowered.asm.service.IMixinService");
            try (InputStream in = (InputStream) iSvc.getMethod("getResourceAsStream", String.class)
                    .invoke(service, name)) {
                return in != null;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String slurp(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // If read returns 0, the loop stops just as it does at end of stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The cap is checked after the write, so up to 64 KiB plus one buffer (68 KiB) can be
            // kept. A truncated file can still match the patterns.
            if (out.size() > 64 * 1024) break; // version.json is tiny; never read anything bigger
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
