package com.evtetec.mixin;

import com.evtetec.opt.OmgDistanceOps;
import com.evtetec.opt.OmgTrackerBridge;
import com.evtetec.opt.PlayerTrackerReplayRuntime;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import net.minecraft.server.level.ChunkTracker;
import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link PlayerTrackerReplayRuntime} serve a player {@code FixedPlayerDistanceChunkTracker.runAllUpdates}
 * call itself or record the {@code setLevel} calls of a vanilla run and fold them afterwards. Every hook is
 * {@code require = 0}, so a shape change leaves vanilla in place; a failure in the head hook disarms the replay.
 */
@Mixin(targets = "net/minecraft/server/level/DistanceManager$FixedPlayerDistanceChunkTracker")
public abstract class PlayerTrackerReplayMixin extends ChunkTracker implements OmgTrackerBridge {
  // Never instantiated; only satisfies ChunkTracker's constructor.
  protected PlayerTrackerReplayMixin() { super(0, 0, 0); }

  /**
   * The per-chunk level map that chunkCount and levelOrDefault read from.
   */
  @Shadow @Final protected Long2ByteMap chunks;
  @Shadow @Final protected int maxDistance;
  // The enclosing DistanceManager instance.
  @Shadow @Final DistanceManager this$0;

  // Recorder for the current runAllUpdates call; set by the head hook, consumed and cleared by the tail hook.
  @Unique private PlayerTrackerReplayRuntime.Recorder evteTec$rec;

  /**
   * Cancellable because a served call skips the vanilla body completely.
   */
  @Inject(method = "runAllUpdates()V", at = @At("HEAD"), cancellable = true, require = 0)
  private void evteTec$head(CallbackInfo ci) {
    // Checked before any work, so while the replay is not wanted the hook costs one call and
    // leaves the recorder untouched.
    if (!PlayerTrackerReplayRuntime.wanted()) return;
    try {
      // head returns either the SERVED marker or a Recorder for a vanilla run; the enclosing
      // DistanceManager is cast to the bridge it is expected to implement.
      Object r = PlayerTrackerReplayRuntime.head(this, (OmgDistanceOps) this$0);
      if (r == PlayerTrackerReplayRuntime.SERVED) {
        evteTec$rec = null;
        ci.cancel();                       // served: skip the vanilla body
      } else {
        evteTec$rec = (PlayerTrackerReplayRuntime.Recorder) r;   // vanilla runs, tail() folds
      }
    } catch (Throwable ex) {
      // Clearing the recorder means tail and trace do nothing for this call, so vanilla runs
      // untouched.
      evteTec$rec = null;
      PlayerTrackerReplayRuntime.hookFailed(ex);
    }
  }

  /**
   * RETURN does not fire if the body throws; in that case rec stays set until the next head
   * overwrites it.
   */
  @Inject(method = "runAllUpdates()V", at = @At("RETURN"), require = 0)
  private void evteTec$tail(CallbackInfo ci) {
    PlayerTrackerReplayRuntime.Recorder r = evteTec$rec;
    if (r != null) {
      evteTec$rec = null;             // clear BEFORE running so a tail throw can't leave it for a later call
      PlayerTrackerReplayRuntime.tail(r);
    }
  }

  @Inject(method = "setLevel(JI)V", at = @At("HEAD"), require = 0)
  private void evteTec$trace(long pos, int level, CallbackInfo ci) {
    // Only setLevel calls made during a recorded runAllUpdates are captured; with no recorder this
    // is a null check.
    PlayerTrackerReplayRuntime.Recorder r = evteTec$rec;
    if (r != null && r.traces()) r.add(pos, level);
  }

  /**
   * Bridge methods expose protected tracker members to the runtime, which is in another package.
   */
  @Override public int evteTec$maxDistance() { return maxDistance; }
  @Override public int evteTec$queueSize() { return getQueueSize(); }
  @Override public void evteTec$removeFromQueue(long pos) { removeFromQueue(pos); }
  @Override public void evteTec$setLevel(long pos, int level) { setLevel(pos, level); }
  @Override public int evteTec$chunkCount() { return chunks.size(); }
  @Override public int evteTec$levelOrDefault(long pos) { return chunks.get(pos); }
}
