package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.editor.boundingbox.IBounded;
import com.evtetec.EvteTecOptimization;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Defers a Roguelike room generated from WorldTickGenerateRooms.onStartTick while
 * its bounding box still touches a chunk that is not loaded as a FULL LevelChunk.
 * The room is cancelled for this tick only; any failure of the check lets it run.
 */
@Mixin(targets = "com/greymerk/roguelike/events/WorldTickGenerateRooms", remap = false)
public abstract class RoguelikeRoomChunkPrecheckMixin {

    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicLong CHECKED = new AtomicLong();

    /** The level the current onStartTick is ticking. The room lambda receives an
     *  IWorldEditor, not a ServerLevel, and the chunk status is read from the level. */
    private static ServerLevel evteTec$level;

    @Inject(method = "onStartTick(Lnet/minecraft/server/level/ServerLevel;)V", at = @At("HEAD"))
    private static void evteTec$captureLevel(ServerLevel level, CallbackInfo ci) {
        evteTec$level = level;
    }

    @Inject(method = "onStartTick(Lnet/minecraft/server/level/ServerLevel;)V", at = @At("RETURN"))
    private static void evteTec$releaseLevel(ServerLevel level, CallbackInfo ci) {
        // Cleared at return so a room run outside onStartTick sees null and is allowed through.
        evteTec$level = null;
    }

    @Inject(
            method = "lambda$onStartTick$3(Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/room/IRoom;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void evteTec$deferRoomUntilChunksFull(IWorldEditor editor, IRoom room, CallbackInfo ci) {
        if (boxIsFullyGenerated(editor, room)) {
            CHECKED.incrementAndGet();
            return;
        }
        // Log only on power-of-two deferral counts to keep the log quiet.
        long n = DEFERRED.incrementAndGet();
        // True for 1, 2, 4, 8 and so on: log lines grow only logarithmically.
        if ((n & (n - 1L)) == 0L) {
            EvteTecOptimization.LOGGER.info("[Structure OMG Roguelike] room deferred, box touches a non-FULL chunk: {} so far", n);
        }
        // Cancelling skips this room only for this tick.
        ci.cancel();
    }

    /** Checks every chunk under the room's bounding box. A missing level, a missing
     *  box or any runtime failure answers "fully generated" so the room runs. */
    private static boolean boxIsFullyGenerated(IWorldEditor editor, IRoom room) {
        try {
            ServerLevel sl = evteTec$level;
            if (sl == null) {
                return true;
            }
            Optional<IBounded> opt = room.getBoundingBox();
            if (opt == null || opt.isEmpty()) {
                return true;
            }
            IBounded bb = opt.get();
            Coord start = bb.getStart();
            Coord end = bb.getEnd();
            int minX = Math.min(start.getX(), end.getX());
            int maxX = Math.max(start.getX(), end.getX());
            int minZ = Math.min(start.getZ(), end.getZ());
            int maxZ = Math.max(start.getZ(), end.getZ());
            // Shifting by 4 floors negative coordinates too: x = -1 lies in chunk -1.
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    // The last argument false means this lookup does not load or generate the
                    // chunk; an absent chunk defers the room.
                    ChunkAccess c = sl.getChunk(cx, cz, ChunkStatus.FULL, false);
                    if (!(c instanceof LevelChunk lc) || !lc.getFullStatus().isOrAfter(FullChunkStatus.FULL)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (RuntimeException e) {
            // Fail open: let the room generate as it would without this check.
            return true;
        }
    }

    private static String counters() {
        return "deferred " + DEFERRED.get() + ", checked " + CHECKED.get();
    }
}
