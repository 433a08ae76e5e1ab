package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.ChunkSendPacer;
import com.evtetec.opt.OmgOpt;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paces per-tick server-to-client chunk delivery so chunks go out in smaller pieces instead of one burst.
 *
 * <p>It wraps the list returned by {@code collectChunksToSend} in a self-timed {@link ChunkSendPacer.TimedBatch}
 * that stops yielding once its time budget for this player-tick is spent, leaving the remainder for later ticks.
 * The budget comes from {@link OmgOpt#chunkSendBudgetMs} (0 = off) and shrinks as a streak of cut batches
 * builds up.
 *
 * <p>A teleport or dimension change opens a grace window during which pacing is skipped, so the world-load
 * burst goes out at full rate. Every hook is {@code require = 0}, and any pacing error passes the original
 * list through, so chunks always reach the sender. The private {@code pendingChunks} field is reached through
 * {@code @Shadow}. All state here is touched only from the server thread's send loop.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderPacingMixin {
  /**
   * Shared with the pacer so it can consult the chunks still awaiting send; the field must stay
   * the same set vanilla drains.
   */
  @Shadow
  @Final
  private LongSet pendingChunks;

  // Per-player pacing state: written by the sendNextChunks head hook, read by the collectChunksToSend wrapper.
  @Unique private int evteTec$playerTick;
  /**
   * Count of consecutive ticks whose batch was cut; it feeds budgetNanos so a longer streak yields
   * a smaller budget.
   */
  @Unique private int evteTec$streak;
  @Unique private ChunkSendPacer.TimedBatch<LevelChunk> evteTec$lastBatch; // previous tick's batch to judge
  @Unique private net.minecraft.world.level.ChunkPos evteTec$lastChunkPos;  // last chunk center, to detect a teleport
  @Unique private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> evteTec$lastDimension; // last dimension, to detect a cross-dimension move
  @Unique private int evteTec$teleportGraceTicks; // >0 = skip pacing (full-rate) right after a teleport/dimension change

  // Note each player-tick so the pacing wrapper can use it. If this hook misses, playerTick stays 0 and
  // evteTec$pace's playerTick<200 fallback passes the list un-paced.
  @Inject(method = "sendNextChunks(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"), require = 0)
  private void evteTec$noteTick(ServerPlayer player, CallbackInfo ci) {
    // tickCount is the player's own age in ticks, so the 200-tick join window restarts for each
    // new player entity.
    evteTec$playerTick = player.tickCount;
    // A cross-dimension move rebuilds the whole view at once, so treat it like a teleport: full-rate the
    // load instead of throttling it.
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = player.level().dimension();
    // Reference comparison suffices because dimension keys are interned; the first tick only
    // records the dimension.
    if (evteTec$lastDimension != null && evteTec$lastDimension != dim) {
      evteTec$teleportGraceTicks = 60;
      evteTec$lastChunkPos = null; // don't also compare distance across dimensions
    }
    evteTec$lastDimension = dim;
  }

  @WrapOperation(
      method = "sendNextChunks(Lnet/minecraft/server/level/ServerPlayer;)V",
      at = @At(value = "INVOKE",
          target = "Lnet/minecraft/server/network/PlayerChunkSender;collectChunksToSend("
              + "Lnet/minecraft/server/level/ChunkMap;Lnet/minecraft/world/level/ChunkPos;)Ljava/util/List;"),
      require = 0)
  private List<LevelChunk> evteTec$pace(
      PlayerChunkSender self, ChunkMap chunkMap, ChunkPos playerPos,
      Operation<List<LevelChunk>> original) {
    // The original collection always runs first, so vanilla's selection and ordering stay intact
    // and pacing only trims what is yielded.
    List<LevelChunk> all = original.call(self, chunkMap, playerPos);

    // Detect a teleport (view moved far in one tick) and grace it.
    net.minecraft.world.level.ChunkPos currentPos = playerPos;
    // A jump of more than 3 chunks in chessboard distance counts as a teleport, e.g. moving from
    // chunk (0,0) to (4,1) has distance 4 and opens the grace window.
    if (evteTec$lastChunkPos != null
        && currentPos.getChessboardDistance(evteTec$lastChunkPos) > 3) {
      evteTec$teleportGraceTicks = 60; // 60 ticks of full-rate after a teleport
    }
    evteTec$lastChunkPos = currentPos;

    // Judge the streak only from a timed batch that actually ran: one cut → next tick throttles further; one that
    // ran to completion → streak resets. The batch is cleared on every exit, so a grace/off tick can't leave a
    // stale batch behind.
    ChunkSendPacer.TimedBatch<LevelChunk> last = evteTec$lastBatch;
    // A cut batch adds one to the streak, so three cut ticks in a row give streak 3 for the fourth
    // tick's budget.
    evteTec$streak = (last != null && last.wasCut()) ? evteTec$streak + 1 : 0;
    evteTec$lastBatch = null;

    // Grace window: full-rate, and reset the streak so the first throttled tick after a teleport doesn't
    // inherit a pile-up.
    if (evteTec$teleportGraceTicks > 0) {
      // Each grace tick uses up one unit, so a window of 60 covers 60 calls of this wrapper, about
      // three seconds at 20 ticks per second.
      evteTec$teleportGraceTicks--;
      evteTec$streak = 0;
      return all;
    }

    // Read on every call, so a change to the budget takes effect on the next tick without a
    // restart.
    int budget = OmgOpt.chunkSendBudgetMs;
    // Fall back to the stock un-paced list when the budget is off, nothing is ready, or the player is within
    // its first 200 ticks (the join burst goes out at full rate).
    if (budget <= 0 || all.isEmpty() || evteTec$playerTick < 200) return all;
    try {
      // Chunks are keyed by their packed ChunkPos, presumably to match the long keys in
      // pendingChunks; the budget takes into account time already spent in this server tick and
      // the cut streak.
      ChunkSendPacer.TimedBatch<LevelChunk> batch = new ChunkSendPacer.TimedBatch<>(
          all, ch -> ch.getPos().pack(), pendingChunks,
          ChunkSendPacer.budgetNanos(budget, OmgOpt.tickElapsedMs(), evteTec$streak),
          System::nanoTime);
      // Stored only after construction succeeds, so a throw leaves lastBatch null and the next
      // tick's streak resets.
      evteTec$lastBatch = batch;
      return batch;
    } catch (RuntimeException e) {
      return all; // never lose chunks over an unexpected failure
    }
  }
}
