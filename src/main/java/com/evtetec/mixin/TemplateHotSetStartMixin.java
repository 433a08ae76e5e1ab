/*
 * Calls TemplateHotSet.preload with the server at the start of MinecraftServer.loadLevel, before
 * the level load itself runs.
 */
package com.evtetec.mixin;

import com.evtetec.opt.TemplateHotSet;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class TemplateHotSetStartMixin {

    @Inject(method = "loadLevel()V", at = @At("HEAD"), require = 0)
    private void evteTec$hotSetPreload(CallbackInfo ci) {
        try {
            // Java does not allow a direct cast from this class to MinecraftServer, so the cast
            // goes through Object; at runtime this object is the server. Any Throwable is dropped
            // so that level loading continues.
            TemplateHotSet.preload((MinecraftServer) (Object) this);
        } catch (Throwable ignored) { /* Hot-Set ist best-effort */ }
    }
}
