/*
 * Runs before the body of the server's loadLevel. It first opens the pack session, then works out
 * the effective pre-bake mode. When that mode is auto and templates are missing, it starts a bake.
 * The pack open and the bake check are in separate try blocks, so a failure in one does not
 * prevent the other. Each failure is logged as a warning and never propagates. A static shutdown
 * hook closes the pack session when the JVM exits.
 */
package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.CacheLifecycle;
import com.evtetec.cache.OmgCacheCommand;
import com.evtetec.cache.PackSession;
import com.evtetec.cache.PreBakeSettings;

import java.nio.file.Paths;

import net.minecraft.DetectedVersion;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the head of {@code loadLevel}: opens the pack session and, when the effective pre-bake mode is
 * {@code auto} and templates are missing, bakes them before the world loads. Problems are only
 * logged and never keep the server from starting.
 */
@Mixin(MinecraftServer.class)
public class ServerAutoPreBakeMixin {
    /** Closes the pack session when the JVM shuts down. */
    static {
        try {
            // This runs once, when the class is initialised, so only one close hook is registered
            // however many times a level loads.
            Runtime.getRuntime().addShutdownHook(
                    new Thread(PackSession::close, "EvteTec-PackClose"));
        } catch (IllegalStateException | SecurityException e) {
            // shutdown hook refused (runtime already shutting down)
        }
    }

    @Inject(method = "loadLevel()V", at = @At("HEAD"))
    private void evteTec$autoPreBake(CallbackInfo ci) {
        try {
            PackSession.open(
                    DetectedVersion.BUILT_IN.dataVersion().version(),
                    512
            );
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG Pack] cannot open the pack: {}", t.toString());
        }
        try {
            final MinecraftServer server = (MinecraftServer) (Object) this;
            boolean dedicated = false;
            // If this call fails, dedicated stays false and the mode is decided as if on a client.
            try {
                dedicated = server.isDedicatedServer();
            } catch (Throwable t) {
                EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] cannot tell dedicated/client apart: {}", t.toString());
            }
            final PreBakeSettings.Explicit explicit = PreBakeSettings.loadExplicitDefault();
            final String mode = PreBakeSettings.effectiveMode(explicit, dedicated);
            if (!mode.equals("auto")) {
                // The hint is logged only when a dedicated server's mode was set explicitly to
                // something other than auto.
                if (dedicated && explicit.modeSet()) {
                    EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] mode={} on a dedicated server: set template_cache_prebake=auto to bake at start", mode);
                }
                return;
            }
            final int dv = DetectedVersion.BUILT_IN.dataVersion().version();
            // The relative "mods" path is resolved against the process working directory.
            final int fast = CacheLifecycle.fastMissing(Paths.get("mods"), dv);
            if (fast == 0) {
                // The suffix is empty when the mode was set explicitly. When auto came from the
                // default, the log shows ", default:dedicated".
                EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] 0 missing, skipping bake (mode=auto{})",
                        explicit.modeSet() ? "" : ", default:dedicated");
                return;
            }
            // Because this code is injected at the head, the bake is started before the original
            // loadLevel body runs.
            OmgCacheCommand.bakeNow("auto");
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] auto bake failed: {}", t.toString());
        }
    }
}
