package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.Dungeon;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.editor.WorldEditor;
import com.greymerk.roguelike.state.RoguelikeState;
import com.evtetec.opt.OmgOpt;
import com.evtetec.roguelike.RoguelikeLayoutSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo-mixin on Roguelike's WorldTickGenerateRooms. The per-dungeon generation lambda
 * ({@code lambda$onStartTick$1}) is replaced by a {@link RoguelikeLayoutSession} that lays out a
 * dungeon step by step over several ticks. On a session error the dungeon is generated the
 * regular way in the same tick.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "com/greymerk/roguelike/events/WorldTickGenerateRooms", remap = false)
public class RoguelikeFloorSlicingMixin {

    @org.spongepowered.asm.mixin.Unique private static final Logger evteTec$LOGGER = LoggerFactory.getLogger("EvteTec");

    /** Active layout sessions per dimension and dungeon; a session is removed when it ends. */
    @org.spongepowered.asm.mixin.Unique
    private static final Map<ResourceKey<Level>, Map<Dungeon, RoguelikeLayoutSession>> evteTec$sessions = new ConcurrentHashMap<>();

    /** Tick limit for an unloaded dungeon chunk and for a session's age. */
    @org.spongepowered.asm.mixin.Unique
    private static final int evteTec$MAX_UNLOADED_TICKS = 100;

    /** True if any dimension has a session in progress. */
    @org.spongepowered.asm.mixin.Unique
    private static boolean evteTec$hasActiveSessions() {
        // Fast exit for the common case of no sessions in any dimension.
        if (evteTec$sessions.isEmpty()) {
            return false;
        }
        for (Map<Dungeon, RoguelikeLayoutSession> dimMap : evteTec$sessions.values()) {
            if (dimMap != null && !dimMap.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prunes sessions in the editor's dimension: sessions whose dungeon chunk stayed unloaded
     * past the limit are dropped, sessions past the age limit are force-finished.
     */
    @org.spongepowered.asm.mixin.Unique
    private static void evteTec$pruneStaleSessions(IWorldEditor editor) {
        if (editor == null) {
            return;
        }
        ResourceKey<Level> dim = editor.getRegistryKey();
        if (dim == null) {
            return;
        }
        Map<Dungeon, RoguelikeLayoutSession> dimSessions = evteTec$sessions.get(dim);
        if (dimSessions == null || dimSessions.isEmpty()) {
            return;
        }

        // Removing while iterating is allowed because the per-dimension maps are
        // ConcurrentHashMaps.
        for (Map.Entry<Dungeon, RoguelikeLayoutSession> entry : dimSessions.entrySet()) {
            Dungeon d = entry.getKey();
            RoguelikeLayoutSession s = entry.getValue();
            if (s == null || d == null || d.getPos() == null) {
                if (d != null) {
                    dimSessions.remove(d);
                }
                continue;
            }

            // 1) Unloaded chunk: count the ticks and drop the session after the limit,
            // otherwise reset the count.
            if (!editor.isChunkLoaded(d.getPos())) {
                // The count only grows while the chunk stays unloaded; a loaded tick resets it, so
                // 100 consecutive unloaded ticks drop the session without finishing it.
                int unloaded = s.incrementUnloadedTicks();
                if (unloaded > evteTec$MAX_UNLOADED_TICKS) {
                    evteTec$LOGGER.warn("[Structure OMG] Pruning Roguelike layout session in {} at {} (chunk unloaded for >{} ticks)",
                            dim.identifier(), d.getPos(), evteTec$MAX_UNLOADED_TICKS);
                    dimSessions.remove(d);
                }
                continue;
            }
            s.resetUnloadedTicks();

            // 2) Age limit: force the session to finish.
            if (s.getAgeTicks() > evteTec$MAX_UNLOADED_TICKS) {
                evteTec$LOGGER.warn("[Structure OMG] Forcing finish for timed-out Roguelike layout session in {} at {} (age > {} ticks)",
                        dim.identifier(), d.getPos(), evteTec$MAX_UNLOADED_TICKS);
                try {
                    s.finish(editor);
                } catch (Throwable t) {
                    evteTec$LOGGER.error("[Structure OMG] Failed to finish timed-out session in {} at {}", dim.identifier(), d.getPos(), t);
                } finally {
                    // Removed in finally so a session whose finish throws is not retried on every
                    // tick.
                    dimSessions.remove(d);
                }
            }
        }

        if (dimSessions.isEmpty()) {
            // Conditional remove: only drops the mapping if it is still this map.
            evteTec$sessions.remove(dim, dimSessions);
        }
    }

    @Inject(method = "lambda$onStartTick$1(Lcom/greymerk/roguelike/state/RoguelikeState;Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/Dungeon;)V", // the generation lambda
            at = @At("HEAD"),
            cancellable = true,
            require = 0) // skipped if Roguelike is not present
    private static void evteTec$onGenerateUnlayoutedDungeon(
            RoguelikeState state,
            IWorldEditor editor,
            Dungeon dungeon,
            CallbackInfo ci) {
        if (!OmgOpt.roguelikeFloorSlicing) {
            return; // flag off: Roguelike's own path
        }
        if (!RoguelikeLayoutSession.isAvailable()) {
            return; // sessions unavailable: Roguelike's own path
        }
        // Cancelled before the dimension check, so every later branch must generate, keep or drop
        // the dungeon itself.
        ci.cancel(); // Roguelike's one-tick generation is replaced

        ResourceKey<Level> dim = editor != null ? editor.getRegistryKey() : null;
        if (dim == null) {
            // No dimension key: generate right away so the dungeon is not left pending.
            try {
                // The dungeon is removed from the state before generating so it is not picked up
                // again on later ticks.
                state.removeDungeon(dungeon);
                Dungeon.generate(editor, dungeon.getPos());
            } catch (Throwable fallbackError) {
                evteTec$LOGGER.error("[Structure OMG] Vanilla fallback failed for null dimension", fallbackError);
            }
            return;
        }
        Map<Dungeon, RoguelikeLayoutSession> dimSessions = evteTec$sessions.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
        try {
            evteTec$pruneStaleSessions(editor);
            RoguelikeLayoutSession session = dimSessions.get(dungeon);
            if (session == null) {
                // 1) New session: drop dungeons that cannot spawn here and mark the state dirty.
                if (!Dungeon.canSpawn(editor, dungeon.getPos())) {
                    state.removeDungeon(dungeon);
                    state.setDirty();
                    return;
                }
                session = new RoguelikeLayoutSession(dungeon, editor);
                dimSessions.put(dungeon, session);
            }

            // 2) Session too old: force it to finish.
            if (session.isTimedOut()) {
                evteTec$LOGGER.warn("[Structure OMG] Roguelike dungeon layout session in {} at {} timed out (>{} ticks), forcing finish", dim.identifier(), dungeon.getPos(), evteTec$MAX_UNLOADED_TICKS);
                session.finish(editor);
                dimSessions.remove(dungeon);
                if (dimSessions.isEmpty()) {
                    evteTec$sessions.remove(dim, dimSessions);
                }
                return;
            }

            // 3) Advance the layout by one step.
            boolean complete = session.step(editor);
            if (complete) {
                session.finish(editor);
                dimSessions.remove(dungeon);
                if (dimSessions.isEmpty()) {
                    evteTec$sessions.remove(dim, dimSessions);
                }
            } else {
                // Layout continues on a later tick.
                RoguelikeLayoutSession.setFlagForGenerationCheck(true);
            }
        } catch (Throwable t) {
            evteTec$LOGGER.error("[Structure OMG] Error in Roguelike floor slicing in {}, falling back to vanilla", dim.identifier(), t);
            OmgOpt.ROGUELIKE_SESSION_FALLBACKS.incrementAndGet();
            // The failed session is discarded before the fallback, so a later tick does not resume
            // it.
            dimSessions.remove(dungeon);
            if (dimSessions.isEmpty()) {
                evteTec$sessions.remove(dim, dimSessions);
            }
            try {
                state.removeDungeon(dungeon);
                Dungeon.generate(editor, dungeon.getPos());
            } catch (Throwable fallbackError) {
                evteTec$LOGGER.error("[Structure OMG] Vanilla fallback also failed", fallbackError);
            }
        }
    }

    /**
     * At the end of each {@code onStartTick(ServerLevel)} call: prunes stale sessions of the
     * level's dimension and keeps the generation check flag set while sessions remain.
     */
    @Inject(
            method = "onStartTick(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("RETURN"),
            require = 0)
    private static void evteTec$onTickEnd(ServerLevel level, CallbackInfo ci) {
        // Nothing to do while no session is active.
        if (!evteTec$hasActiveSessions()) {
            return;
        }
        if (level != null) {
            try {
                IWorldEditor editor = WorldEditor.of(level);
                evteTec$pruneStaleSessions(editor);
            } catch (Throwable ignored) {
                // Pruning failures are ignored.
            }
        }
        // Re-checked after pruning, since pruning may have emptied every dimension.
        if (evteTec$hasActiveSessions()) {
            RoguelikeLayoutSession.setFlagForGenerationCheck(true);
        }
    }
}
