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

import net.minecraft.stats.ServerStatsCounter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Defers the stats file write through {@link DeferredJsonFile} when async player saving is on. */
@Mixin(ServerStatsCounter.class)
public abstract class ServerStatsCounterAsyncMixin {

    /**
     * Stats file path, used only as the subject of the deferred write's failure message.
     */
    @Shadow @Final private Path file;

    /**
     * require = 0 lets the mixin apply even when save() has a different shape; the wrapper then
     * simply never runs.
     */
    @WrapMethod(method = "save()V", require = 0)
    private void evteTec$saveScope(Operation<Void> original) {
        // The asyncPlayerSave flag is read once per save, so a save that starts undeferred stays
        // undeferred to the end.
        if (!OmgOpt.asyncPlayerSave) {
            // Off: never defer; flush an in-flight background write first, then time the save.
            if (PlayerDataWriter.busy()) PlayerDataWriter.flush();
            long t0 = System.nanoTime();
            try { original.call(); }
            finally { OmgOpt.noteStatsSave(System.nanoTime() - t0, false); }
            return;
        }
        // Timing starts before begin() so the recorded duration includes setting up the deferred
        // context.
        long t0 = System.nanoTime();
        // The context is opened before original.call() so the writer and toJson hooks below find
        // it on this save.
        DeferredJsonFile ctx =
                DeferredJsonFile.begin("Couldn't save stats to {}", this.file);
        try {
            original.call();
        } finally {
            // end() sits in finally so the context is closed even when the save throws, and a
            // later save never sees a stale one.
            ctx.end();
            OmgOpt.noteStatsSave(System.nanoTime() - t0, true);
        }
    }

    @WrapOperation(
            method = "save()V",
            at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;newBufferedWriter("
                    + "Ljava/nio/file/Path;Ljava/nio/charset/Charset;"
                    + "[Ljava/nio/file/OpenOption;)Ljava/io/BufferedWriter;"),
            require = 0)
    private BufferedWriter evteTec$deferWriter(Path path, Charset cs,
                                                    OpenOption[] options,
                                                    Operation<BufferedWriter> original) {
        // Only the no-options call is redirected; a call with explicit open options keeps the
        // game's writer. A null from newWriter also means "not deferred".
        BufferedWriter w = options.length == 0 ? DeferredJsonFile.newWriter(path) : null;
        return w != null ? w : original.call(path, cs, options);
    }

    @WrapOperation(
            method = "save()V",
            at = @At(value = "INVOKE", target = "Lcom/google/gson/Gson;toJson("
                    + "Lcom/google/gson/JsonElement;Lcom/google/gson/stream/JsonWriter;)V"),
            require = 0)
    private void evteTec$deferJson(Gson gson, JsonElement json, JsonWriter out,
                                        Operation<Void> original) {
        // When captureJson takes the element, nothing is written to out here; otherwise the game
        // serialises as usual.
        if (!DeferredJsonFile.captureJson(gson, json)) {
            original.call(gson, json, out);
        }
    }
}
