/*
 * Hooks advancement saving at three points: the whole save call, the writer it opens and its JSON
 * serialisation. With async on, save runs between DeferredJsonFile.begin and ctx.end, and inside
 * that scope the writer and toJson calls are first offered to DeferredJsonFile. Both branches time
 * the save and pass the result to OmgOpt.noteAdvancementsSave, flagged with which path ran.
 */
package com.evtetec.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonWriter;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.DeferredJsonFile;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.PlayerDataWriter;

import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.nio.file.OpenOption;
import java.nio.file.Path;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands player-advancement saves to {@link DeferredJsonFile} when {@code OmgOpt.asyncPlayerSave}
 * is on. When it is off, pending {@link PlayerDataWriter} work is flushed and the save runs as
 * usual. Loading and reloading flush pending writes first so they do not read stale files.
 */
@Mixin(PlayerAdvancements.class)
public abstract class PlayerAdvancementsAsyncMixin {

    /**
     * The file the save writes; it is also passed to the deferred scope with its error message.
     */
    @Shadow @Final private Path playerSavePath;

    @Inject(method = "reload(Lnet/minecraft/server/ServerAdvancementManager;)V",
            at = @At("HEAD"), require = 0)
    private void evteTec$flushBeforeReload(ServerAdvancementManager m, CallbackInfo ci) {
        // Flushes only when the writer reports outstanding work.
        if (PlayerDataWriter.busy()) PlayerDataWriter.flush();
    }
    @Inject(method = "load(Lnet/minecraft/server/ServerAdvancementManager;)V",
            at = @At("HEAD"), require = 0)
    private void evteTec$flushBeforeLoad(ServerAdvancementManager m, CallbackInfo ci) {
        if (PlayerDataWriter.busy()) PlayerDataWriter.flush();
    }

    @WrapMethod(method = "save()V", require = 0)
    private void evteTec$saveScope(Operation<Void> original) {
        if (!OmgOpt.asyncPlayerSave) {
            if (PlayerDataWriter.busy()) PlayerDataWriter.flush();
            long save = System.nanoTime();
            // The finally records the duration even when the original save throws.
            try { original.call(); } finally {
                OmgOpt.noteAdvancementsSave(System.nanoTime() - save, false);
            }
            return;
        }
        long save = System.nanoTime();
        // Opened before the original save, so the writer and toJson wrappers below run while the
        // scope is active.
        DeferredJsonFile ctx = DeferredJsonFile.begin("Couldn't save player advancements to {}", this.playerSavePath);
        try {
            original.call();
        } finally {
            // Closed in a finally, so a failed save still ends the scope before the time is
            // recorded.
            ctx.end();
            OmgOpt.noteAdvancementsSave(System.nanoTime() - save, true);
        }
    }

    /** Only a writer opened without options is replaced by the deferred one. */
    @WrapOperation(method = "save()V",
            at = @At(value = "INVOKE",
                     target = "Ljava/nio/file/Files;newBufferedWriter(Ljava/nio/file/Path;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/io/BufferedWriter;"),
            require = 0)
    private BufferedWriter evteTec$deferWriter(
            Path file, Charset cs, OpenOption[] opts,
            Operation<BufferedWriter> original) {
        BufferedWriter w = opts.length == 0 ? DeferredJsonFile.newWriter(file) : null;
        // When options were passed or newWriter returns null, the original call opens the file.
        return w != null ? w : original.call(file, cs, opts);
    }

    @WrapOperation(method = "save()V",
            at = @At(value = "INVOKE",
                     target = "Lcom/google/gson/Gson;toJson(Lcom/google/gson/JsonElement;Lcom/google/gson/stream/JsonWriter;)V"),
            require = 0)
    private void evteTec$deferJson(Gson g, JsonElement e, JsonWriter w, Operation<Void> original) {
        // If captureJson takes the element, the writer is not written to; otherwise the JSON is
        // written as usual.
        if (!DeferredJsonFile.captureJson(g, e)) original.call(g, e, w);
    }
}
