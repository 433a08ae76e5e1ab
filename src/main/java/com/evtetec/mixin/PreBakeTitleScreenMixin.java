/*
 * Passes each TitleScreen to PreBakeWindow at the head of init, before the vanilla init body runs.
 */
package com.evtetec.mixin;

import com.evtetec.client.PreBakeWindow;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies {@link PreBakeWindow} whenever the title screen initializes. */
@Mixin(TitleScreen.class)
public class PreBakeTitleScreenMixin {

  @Inject(method = "init()V", at = @At("HEAD"))
  private void evteTec$preBakeWindow(CallbackInfo ci) {
    // The cast through Object is needed because the mixin class is unrelated to TitleScreen at
    // compile time.
    PreBakeWindow.onTitleScreen((TitleScreen) (Object) this);
  }
}
