package com.evtetec.platform;

import com.evtetec.EvteTecOptimization;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loader-neutral facts about the platform we were started on.
 *
 * <p>One of {@link Loader#FABRIC}, {@link Loader#FORGE} and {@link Loader#NEOFORGE} is bound by the
 * matching entrypoint. {@link #isModLoaded} then picks a backend by that value, so the loader-specific
 * classes of the other loaders are never resolved.</p>
 */
public final class Platform {

    public enum Loader {
        FABRIC,
        FORGE,
        NEOFORGE,
        /** Nothing has bound it yet - {@link #isModLoaded} cannot answer and returns false for everything. */
        UNKNOWN
    }

    /**
     * This stays UNKNOWN until an entrypoint calls bind. Until then every isModLoaded call answers
     * false.
     */
    private static volatile Loader loader = Loader.UNKNOWN;
    /**
     * This holds the mod ids already warned about, so each id is logged at most once per run,
     * whatever the reason. It is thread-safe because lookups may come from several threads.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private Platform() {
    }

    /**
     * Bind the loader the mod was started on.
     */
    public static void bind(Loader which) {
        // Each call overwrites the value. Nothing here prevents binding twice or binding back to
        // UNKNOWN.
        loader = which;
    }

    public static Loader loader() {
        return loader;
    }

    /**
     * Whether the mod with this id is loaded, using the backend of the bound loader.
     * Never throws; if it cannot be determined it says "not loaded" and logs that, once per mod id.
     */
    public static boolean isModLoaded(String modId) {
        try {
            // Each branch names only its own loader's classes through reflection. This lets the
            // jar run on any one loader without linking against the others.
            switch (loader) {
                case FABRIC -> {
                    Class<?> fl = Class.forName("net.fabricmc.loader.api.FabricLoader");
                    Object instance = fl.getMethod("getInstance").invoke(null);
                    // The reflective result is unboxed. If the method returned null, the
                    // NullPointerException is caught below and the answer is "not loaded".
                    return (Boolean) fl.getMethod("isModLoaded", String.class).invoke(instance, modId);
                }
                case FORGE -> {
                    Class<?> modList = Class.forName("net.minecraftforge.fml.ModList");
                    Object instance = modList.getMethod("get").invoke(null);
                    Method isLoaded = modList.getMethod("isLoaded", String.class);
                    // Forge's ModList is instance-based like NeoForge's below: reached through get().
                    return (Boolean) isLoaded.invoke(instance, modId);
                }
                case NEOFORGE -> {
                    Class<?> modList = Class.forName("net.neoforged.fml.ModList");
                    Object instance = modList.getMethod("get").invoke(null);
                    return (Boolean) modList.getMethod("isLoaded", String.class).invoke(instance, modId);
                }
                default -> warnOnce(modId, "loader not bound yet - called before any entrypoint ran");
            }
        } catch (Throwable t) {
            warnOnce(modId, t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return false;
    }

    private static void warnOnce(String modId, String why) {
        if (WARNED.add(modId)) {
            EvteTecOptimization.LOGGER
                    .warn("[Structure OMG Optimization] Could not tell whether '{}' is loaded on {} ({}); "
                            + "assuming it is not.", modId, loader, why);
        }
    }
}
