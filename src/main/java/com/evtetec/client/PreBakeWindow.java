/*
 * Decides, once per game session, whether the title screen should offer a structure cache
 * pre-bake. On the first title screen, and only in "ask" mode, onTitleScreen starts a daemon
 * thread that checks cache state through CacheLifecycle and TemplateDiscovery. If the prompt is
 * worth showing, that thread stores a PendingPrompt holding the missing count, the mod count and a
 * duration estimate, then hands off to the client thread. tryOpenPending shows a ConfirmScreen
 * only while no world is loaded, no overlay is up and the title screen is current. Yes opens
 * PreBakeProgressScreen. SCAN_STARTED limits the scan to one run. SHOWN_OR_DONE stops all later
 * checks once the prompt is shown, skipped or not needed.
 */
package com.evtetec.client;

import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.BakeConfig;
import com.evtetec.cache.CacheLifecycle;
import com.evtetec.cache.PreBakeSettings;
import com.evtetec.cache.TemplateDiscovery;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.DetectedVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class PreBakeWindow {
    private static final AtomicBoolean SCAN_STARTED = new AtomicBoolean(false);
    private static final AtomicBoolean SHOWN_OR_DONE = new AtomicBoolean(false);
    /**
     * Written by the scan thread and read and cleared on the client thread.
     */
    private static volatile PendingPrompt PENDING;
    /**
     * Per-structure milliseconds used as the low and high bounds of the first-time estimate,
     * divided across threads.
     */
    static final double FIRST_START_LOW_MS = 55.0;
    static final double FIRST_START_HIGH_MS = 390.0;

    private PreBakeWindow() {}

    public static void onTitleScreen(TitleScreen screen) {
        try {
            if (SHOWN_OR_DONE.get()) {
                return;
            }
            // A prompt that is ready but was not yet opened is tried again every time the title
            // screen appears.
            if (PENDING != null) {
                Minecraft.getInstance().execute(() -> tryOpenPending(screen));
                return;
            }
            // Only the first caller to flip the flag starts a scan, even if the title screen is
            // shown many times.
            if (!SCAN_STARTED.compareAndSet(false, true)) {
                return;
            }
            // Any mode other than "ask" ends all checks for the session without scanning.
            if (!PreBakeSettings.loadDefault().mode().equals("ask")) {
                SHOWN_OR_DONE.set(true);
                return;
            }
            Thread scan = new Thread(() -> checkAndAsk(screen), "EvteTec-PreBake-Check");
            scan.setDaemon(true);
            scan.start();
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] window check failed", t);
        }
    }

    private static void checkAndAsk(TitleScreen screen) {
        BakeConfig config = PreBakeSettings.loadDefault();
        // The game's data version decides whether cached data and the manifest still apply.
        int dv = DetectedVersion.BUILT_IN.dataVersion().version();
        // The pack peek stays open for the whole decision and is closed afterwards by
        // try-with-resources.
        try (CacheLifecycle.PackPeek peek = CacheLifecycle.peekPack(dv)) {
            decideAndAsk(screen, config, dv);
        }
    }

    private static void decideAndAsk(TitleScreen screen, BakeConfig config, int dv) {
        try {
            // Quick pre-check: with nothing missing, skip the full scan unless the warm manifest is worth showing
            int fastMissing = CacheLifecycle.fastMissing(
                    Paths.get("mods"), dv);
            // Nothing missing can still warrant a prompt if the warm manifest holds enough
            // bakeable ids; those are referenced ids not listed as unbakeable.
            if (fastMissing == 0) {
                CacheLifecycle.Manifest warm = CacheLifecycle.loadManifest();
                int bakeableWarm = 0;
                if (warm != null && warm.referenced() != null) {
                    Set<String> unbakeable = warm.unbakeable() == null
                            ? Set.of() : warm.unbakeable();
                    for (String id : warm.referenced()) {
                        if (!unbakeable.contains(id)) {
                            bakeableWarm++;
                        }
                    }
                }
                if (!config.worthShowing(0, bakeableWarm)) {
                    SHOWN_OR_DONE.set(true);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        try (TemplateDiscovery.Session session =
                     TemplateDiscovery.scanModsDirWithGameJar(Paths.get("mods"))) {
            CacheLifecycle.Manifest known = CacheLifecycle.loadManifest();
            // Fresh bytes for changed jars and unkeyed copies are gathered only when the manifest
            // matches this data version and has keys; otherwise an empty map is passed.
            boolean usableManifest = known != null && known.dataVersion() == dv && known.keys() != null;
            CacheLifecycle.Status st = CacheLifecycle.check(
                    Paths.get("mods"),
                    new ArrayList<>(session.referencedIds()), dv, config,
                    session.missingReferenced(),
                    usableManifest
                            ? withCopies(
                            CacheLifecycle.freshBytesForChangedJars(Paths.get("mods")),
                            session, dv)
                            : Map.of());
            // Bakeable means referenced ids minus those whose templates are missing.
            int bakeable = session.referencedIds().size() - session.missingReferenced().size();
            if (!config.worthShowing(st.missing(), bakeable)) {
                SHOWN_OR_DONE.set(true);
                return;
            }
            CacheLifecycle.Manifest manifest = CacheLifecycle.loadManifest();
            // No manifest, or one from another data version, counts as a first bake and uses the
            // whole mods folder's jar count.
            boolean firstTime = manifest == null || manifest.dataVersion() != dv;
            int mods;
            if (firstTime) {
                mods = CacheLifecycle.statJars(Paths.get("mods")).size();
            } else {
                // On an update the count is the changed jars, reported as 1 when none changed.
                mods = st.changedJars().isEmpty() ? 1 : st.changedJars().size();
            }
            // A first bake gets a range from the fixed per-structure bounds; an update uses the
            // status's own estimate.
            Component duration = firstTime
                    ? firstTimeRange(st.missing(), config.resolvedThreads())
                    : formatDuration(st.estimateMs() / 1000.0);
            PENDING = new PendingPrompt(st.missing(), mods, duration, firstTime);
            // Opening the prompt is screen work, so it is handed to the client thread.
            Minecraft.getInstance().execute(() -> tryOpenPending(screen));
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] window check failed", t);
        }
    }

    private static Map<String, byte[]> withCopies(Map<String, byte[]> changed,
                                                  TemplateDiscovery.Session session,
                                                  int dv) {
        // Entries for unkeyed copies are added after the changed-jar entries and replace them when
        // a key is in both.
        Map<String, byte[]> all = new LinkedHashMap<>(changed);
        all.putAll(CacheLifecycle.freshBytesForUnkeyedCopies(session, dv));
        return all;
    }

    static Component firstTimeRange(int missing, int threads) {
        // Thread counts below 1 are treated as 1.
        double t = Math.max(1, threads);
        double low = missing * FIRST_START_LOW_MS / t / 1000.0;
        double high = missing * FIRST_START_HIGH_MS / t / 1000.0;
        // Example: 1000 missing on 4 threads gives 13.75 s to 97.5 s. Since 97.5 is at least 90,
        // the range is shown in minutes as 0.5 to 1.5.
        if (high < 90.0) {
            return Component.translatable("structure_omg_optimization.prebake.range_s",
                    Math.round(low), Math.round(high));
        }
        return Component.translatable("structure_omg_optimization.prebake.range_min",
                halfMinutes(low), halfMinutes(high));
    }

    static Component formatDuration(double seconds) {
        if (seconds < 90.0) {
            // Under 90 seconds the value is shown in whole seconds, never below 1.
            return Component.translatable("structure_omg_optimization.prebake.one_s",
                    Math.max(1L, Math.round(seconds)));
        }
        return Component.translatable("structure_omg_optimization.prebake.one_min",
                halfMinutes(seconds));
    }

    /** Rounds to the nearest half minute, at least 0.5, without a trailing ".0". */
    private static String halfMinutes(double seconds) {
        // Example: 200 s is 3.33 minutes, doubled and rounded is 7, halved is 3.5.
        double m = Math.max(0.5, Math.round(seconds / 60.0 * 2.0) / 2.0);
        return m == Math.rint(m) ? String.valueOf((long) m) : String.valueOf(m);
    }

    private static void tryOpenPending(TitleScreen fallbackScreen) {
        try {
            if (SHOWN_OR_DONE.get()) {
                return;
            }
            PendingPrompt p = PENDING;
            if (p == null) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Once a world is loaded, the prompt is dropped for the rest of the session.
            if (mc.level != null) {
                PENDING = null;
                SHOWN_OR_DONE.set(true);
                return;
            }
            if (mc.gui.overlay() != null) {
                // While an overlay such as loading is up, the check is retried after 200 ms, and
                // each retry runs on the client thread.
                CompletableFuture
                        .delayedExecutor(200, TimeUnit.MILLISECONDS)
                        .execute(() -> mc.execute(() -> tryOpenPending(fallbackScreen)));
                return;
            }
            // On any other screen the prompt stays pending for the next title-screen visit.
            if (!(mc.gui.screen() instanceof TitleScreen currentTitle)) {
                return;
            }
            // The flag is set before opening, so two queued attempts cannot both open the prompt.
            if (!SHOWN_OR_DONE.compareAndSet(false, true)) {
                return;
            }
            PENDING = null;
            openConfirm(currentTitle != null ? currentTitle : fallbackScreen,
                    p.missing(), p.mods(), p.duration(), p.firstTime());
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] window open failed", t);
        }
    }

    private static void openConfirm(TitleScreen screen, int missing, int mods,
                                    Component duration, boolean firstTime) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Checked again here because the screen or world may have changed since the attempt
            // was queued.
            if (!(mc.gui.screen() instanceof TitleScreen) || mc.level != null) {
                return;
            }
            Component body = firstTime
                    ? Component.translatable("structure_omg_optimization.prebake.body_first",
                    missing, mods, duration)
                    : Component.translatable("structure_omg_optimization.prebake.body_update",
                    missing, duration);
            // Either answer leaves SHOWN_OR_DONE set, so Later returns to the title screen without
            // asking again this session.
            mc.gui.setScreen(new ConfirmScreen(answer -> {
                try {
                    if (answer) {
                        mc.gui.setScreen(new PreBakeProgressScreen(screen));
                    } else {
                        mc.gui.setScreen(screen);
                    }
                } catch (Throwable t) {
                    EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] window answer failed", t);
                    mc.gui.setScreen(screen);
                }
            }, Component.translatable("structure_omg_optimization.prebake.title"), body,
                    Component.translatable("structure_omg_optimization.prebake.yes"),
                    Component.translatable("structure_omg_optimization.prebake.later")));
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] window open failed", t);
        }
    }

    /**
     * Everything the client thread needs to build the prompt, computed on the scan thread.
     */
    private record PendingPrompt(int missing, int mods, Component duration, boolean firstTime) {}
}
