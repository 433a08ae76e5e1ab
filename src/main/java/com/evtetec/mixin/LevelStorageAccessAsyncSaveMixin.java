package com.evtetec.mixin;

import com.evtetec.opt.AsyncLevelDataWriter;
import com.evtetec.opt.OmgOpt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With async level saving on, level.dat is handed to AsyncLevelDataWriter instead of being written
 * on the server thread; MinecraftServerSaveBarrierMixin waits for it on flushing saves.
 */
@Mixin(targets = "net.minecraft.world.level.storage.LevelStorageSource$LevelStorageAccess")
public abstract class LevelStorageAccessAsyncSaveMixin {

    /**
     * Passed to the writer so it knows which world directory to write into.
     */
    @Shadow @Final LevelStorageSource.LevelDirectory levelDirectory;

    @Inject(method = "saveLevelData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$saveLevelDataAsync(CompoundTag tag, CallbackInfo ci) {
        // With the switch off the game writes level.dat itself on the server thread.
        if (!OmgOpt.asyncLevelSave) return;
        // A copy, since the caller may go on changing its tag while the writer thread saves it.
        AsyncLevelDataWriter.writeAsync(levelDirectory, tag.copy());
        // Cancelling at the head skips the game's write entirely, so level.dat is written only by
        // the writer thread.
        ci.cancel();
    }
}
