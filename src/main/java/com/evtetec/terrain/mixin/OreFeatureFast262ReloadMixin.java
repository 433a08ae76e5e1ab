package com.evtetec.terrain.mixin;

import com.evtetec.terrain.OreFeatureFast262;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cache lifecycle for the ore fast-path: the compiled ore targets in
 * {@link OreFeatureFast262} are dropped on every resource reload and on
 * every server stop, so no compiled plan survives either event.
 */
@Mixin(MinecraftServer.class)
public abstract class OreFeatureFast262ReloadMixin {

    /**
     * Clears the compiled ore targets when a resource reload starts, and again
     * once the returned reload future completes.
     */
    @Inject(
        method = "reloadResources(Ljava/util/Collection;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("RETURN"), require = 0)
    private void evteTec$dropCompiledOreTargets262(
        Collection<String> packs,
        CallbackInfoReturnable<CompletableFuture<Void>> cir
    ) {
        // Dropping the cache up front means generation running during the reload cannot pick up
        // targets compiled from the old data.
        OreFeatureFast262.clearCache();
        // The reload is still running at RETURN; clear again when it finishes.
        CompletableFuture<Void> f = cir.getReturnValue();
        // The return value can be null when another injection changes it; then only the first
        // clear happens.
        if (f != null) {
            // This runs on success and on failure alike, so a reload that fails still leaves no
            // stale targets.
            f.whenComplete((v, t) -> OreFeatureFast262.clearCache());
        }
    }

    /**
     * Clears the compiled ore targets when the server stops.
     */
    @Inject(method = "stopServer()V", at = @At("RETURN"), require = 0)
    private void evteTec$clearOreTargetsOnStop262(CallbackInfo ci) {
        // Only runs if stopServer returns normally; an exception inside it skips this clear.
        OreFeatureFast262.clearCache();
    }
}
