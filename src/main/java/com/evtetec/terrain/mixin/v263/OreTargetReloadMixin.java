package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.OreTargetCompile;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cache lifecycle for the compiled ore target trees of {@link OreTargetCompile}: they are dropped
 * on every resource reload and on every server stop, as the 26.2 twin
 * {@code OreFeatureFast262ReloadMixin} does for its cache.
 */
@Mixin(MinecraftServer.class)
public abstract class OreTargetReloadMixin {

    /** Drops the trees when a reload starts, and again once its future completes. */
    @Inject(
        method = "reloadResources(Ljava/util/Collection;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("RETURN"), require = 0)
    private void evteTec$dropOreTargetTrees(Collection<String> packs,
                                            CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // The reload's future may still be running at RETURN, so trees compiled from the old data
        // can appear after this drop.
        OreTargetCompile.invalidate();
        CompletableFuture<Void> f = cir.getReturnValue();
        // A null future means there is nothing to wait on, and the one drop above stands.
        if (f != null) {
            // whenComplete runs on success and on failure alike, so the trees are always dropped
            // once the reload ends.
            f.whenComplete((v, t) -> OreTargetCompile.invalidate());
        }
    }

    /** Drops the trees when the server stops. */
    @Inject(method = "stopServer()V", at = @At("RETURN"), require = 0)
    private void evteTec$dropOreTargetTreesOnStop(CallbackInfo ci) {
        // Trees do not outlive a server, so a later server in the same process compiles its own.
        OreTargetCompile.invalidate();
    }
}
