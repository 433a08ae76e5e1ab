package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.PlayerDataWriter;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves the player-file compression and file replace off the server thread.
 *
 * <p>Two parts:
 * <ol>
 *   <li>{@code save(Player)} runs as one scope: {@link PlayerDataWriter#begin} arms the staging, {@code original}
 *       runs vanilla on-thread, then {@link PlayerDataWriter#end}/{@link PlayerDataWriter#finish} run in
 *       {@code finally}. Inside the scope the compress and replace calls are handed to {@link PlayerDataWriter}
 *       instead of running inline.</li>
 *   <li>A {@code load(NameAndId)} flush barrier waits out pending writes before vanilla reads the file.</li>
 * </ol>
 * {@code require = 0} on every hook, so a shape change leaves the stock synchronous save in place.
 */
@Mixin(PlayerDataStorage.class)
public abstract class PlayerDataStorageAsyncMixin {

  /** PlayerDataStorage root (the {@code playerdata} dir). */
  @Shadow
  @Final
  private File playerDir;

  /**
   * Wraps the whole save. When async saving is on and the save shape is the expected one, begin arms the
   * redirect, vanilla {@code save} runs on-thread, and end/finish run in {@code finally} so the scope is closed
   * even on a throw. The time spent is added to {@code HANDOVER_NANOS}.
   *
   * <p>Otherwise the stock save runs, after flushing any pending async writes, and its time is added to
   * {@code SYNC_NANOS}.
   */
  @WrapMethod(method = "save(Lnet/minecraft/world/entity/player/Player;)V", require = 0)
  private void evteTec$saveScope(Player player, Operation<Void> original) {
    // Both conditions are checked on every save, so turning async off or an unexpected shape falls
    // back to the sync path at once.
    if (OmgOpt.asyncPlayerSave && PlayerDataWriter.shapeIsVanilla()) {
      // Ctx carries the name, the playerdata directory and the UUID string to the writer for this
      // single save.
      PlayerDataWriter.Ctx ctx = new PlayerDataWriter.Ctx(player.getPlainTextName(), this.playerDir.toPath(), player.getStringUUID());
      long t0 = java.lang.System.nanoTime();
      PlayerDataWriter.begin(ctx);
      try {
        original.call(player);
      } finally {
        // end closes the redirect scope before finish hands off the staged work; they run even if
        // vanilla throws, so a failed save cannot leave later saves redirected.
        PlayerDataWriter.end(ctx);
        PlayerDataWriter.finish(ctx);
        // HANDOVER_NANOS measures only the on-thread share, not the background compress and
        // replace.
        PlayerDataWriter.HANDOVER_NANOS.addAndGet(java.lang.System.nanoTime() - t0);
        PlayerDataWriter.SAVES.incrementAndGet();
      }
      return;
    }
    // Sync path: drain pending async writes first so this save can't be overtaken by an older one.
    if (PlayerDataWriter.busy()) PlayerDataWriter.flush();
    // SYNC counters are updated in finally, so a throwing stock save is still timed and counted.
    long s0 = java.lang.System.nanoTime();
    try {
      original.call(player);
    } finally {
      PlayerDataWriter.SYNC_NANOS.addAndGet(java.lang.System.nanoTime() - s0);
      PlayerDataWriter.SYNC_SAVES.incrementAndGet();
    }
  }

  /**
   * Hands the compress of the tag to the tmp file to {@link PlayerDataWriter}; if it declines, the write runs
   * on-thread as stock.
   */
  @WrapOperation(
      method = "save(Lnet/minecraft/world/entity/player/Player;)V",
      at = @At(value = "INVOKE",
               target = "Lnet/minecraft/nbt/NbtIo;writeCompressed(Lnet/minecraft/nbt/CompoundTag;Ljava/nio/file/Path;)V"),
      require = 0)
  private void evteTec$deferCompress(CompoundTag tag, Path tmp, Operation<Void> original) {
    // Outside an armed scope deferCompress is expected to decline, which keeps writeCompressed
    // calls from other paths synchronous.
    if (!PlayerDataWriter.deferCompress(tag, tmp)) original.call(tag, tmp);
  }

  /** Hands the tmp-to-real file replace to {@link PlayerDataWriter}; if it declines, the replace runs on-thread as stock. */
  @WrapOperation(
      method = "save(Lnet/minecraft/world/entity/player/Player;)V",
      at = @At(value = "INVOKE",
               target = "Lnet/minecraft/util/Util;safeReplaceFile(Ljava/nio/file/Path;Ljava/nio/file/Path;Ljava/nio/file/Path;)V"),
      require = 0)
  private void evteTec$deferReplace(Path real, Path tmp, Path old, Operation<Void> original) {
    // Uses the same decline fallback as the compress: a refusal means the stock on-thread replace
    // runs.
    if (!PlayerDataWriter.deferReplace(real, tmp, old)) original.call(real, tmp, old);
  }

  /** Flush barrier on load, so vanilla reads the completed file. */
  @Inject(method = "load(Lnet/minecraft/server/players/NameAndId;)Ljava/util/Optional;",
      at = @At("HEAD"), require = 0)
  private void evteTec$flushBeforeLoad(NameAndId nameAndId,
                                            CallbackInfoReturnable<Optional<CompoundTag>> cir) {
    // Checked before vanilla opens the file, so a rejoin right after a save cannot read a
    // half-replaced or stale file.
    if (PlayerDataWriter.busy()) PlayerDataWriter.flush();
  }

}
