package com.evtetec;

import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.PlayerTrackerReplay;
import com.evtetec.opt.PlayerTrackerReplayRuntime;
import com.evtetec.platform.Platform;
import com.evtetec.util.LogFloodGuard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for Structure OMG Optimization.
 *
 * <p>This class only wires the platform and reports whether the optional
 * companion mods (C2ME and Structure Layout Optimizer) are loaded. Both are
 * detected at runtime, never required.
 */
public final class EvteTecOptimization {

    public static final String MOD_ID = "structure_omg_optimization";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** C2ME mod id. Detection only - never required. */
    public static final String C2ME_ID = "c2me";

    /** Structure Layout Optimizer id. Detection only - never required. */
    public static final String SLO_ID = "structure_layout_optimizer";

    private static volatile boolean initialised;

    /**
     * Static holder only; never instantiated.
     */
    private EvteTecOptimization() {}

    /** Called once per loader at startup. Idempotent. */
    public static synchronized void init(Platform.Loader loader) {
        // The flag is set before any work, so a throw later in this method still leaves init
        // marked done and a retry does nothing.
        if (initialised) {
            return;
        }
        initialised = true;
        Platform.bind(loader);
        // INFO, not DEBUG: this line confirms on the server console that the mod loaded.
        LOGGER.info("[Structure OMG Optimization] Initialised on {} - c2me={}, structure_layout_optimizer={}",
                loader, Platform.isModLoaded(C2ME_ID), Platform.isModLoaded(SLO_ID));
        // Log flood guard: a failure to install logs one warning and the mod carries on
        // without the guard.
        try {
            // The config flag is checked first, so install() is never called when the guard is
            // turned off.
            if (OmgOpt.logFloodGuard
                    && LogFloodGuard.install()) {
                LOGGER.info("[Structure OMG logs] flood guard on: at most {} lines a second of one"
                               + " repeated message are written, the rest is summarised"
                               + " (universal.log_flood_guard=false writes everything)",
                       30);
            }
        } catch (Throwable t) {
            LOGGER.warn("[Structure OMG logs] flood guard not installed: {}", t.toString());
        }
        // PlayerTrackerReplay: start the background prebake when the feature is wanted;
        // failures are logged, not thrown.
        try {
            // Prebake runs after the flood guard step, and a failure in either step does not stop
            // the other.
            if (PlayerTrackerReplayRuntime.wanted()) {
                PlayerTrackerReplay.startBackgroundPrebake();
            }
        } catch (Throwable t) {
            LOGGER.warn("[Structure OMG PlayerTrackerReplay] background prebake start failed: {}",
                    t.toString());
        }
    }
}
