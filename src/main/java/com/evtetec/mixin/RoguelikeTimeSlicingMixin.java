package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.editor.boundingbox.IBounded;
import com.greymerk.roguelike.state.RoguelikeState;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.ChunkReadiness;
import com.evtetec.opt.NavWalk;
import com.evtetec.opt.OmgOpt;
import com.evtetec.roguelike.ISteppedRoom;
import com.evtetec.roguelike.RoguelikeFastWorldReader;
import com.evtetec.tickbudget.TickBudget;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Time-slicing gate for Roguelike's room generation in {@code WorldTickGenerateRooms.onStartTick}.
 *
 * <p>Each queued room (the per-room lambda {@code lambda$onStartTick$3(editor, room)}) passes, in
 * order, an optional chunk-readiness guard ({@code OmgOpt.chunkGuard}), an optional vertical
 * player-proximity gate ({@code OmgOpt.roguelikeVerticalGate}), a per-tick room-count slice and the
 * shared {@link TickBudget.Gate} ("roguelike"). A skipped room stays ungenerated and is retried on a
 * later tick; rooms waiting too long are force-generated.</p>
 *
 * <p>Rooms implementing {@link ISteppedRoom} (with {@code OmgOpt.roguelikeSteppedRooms}) generate
 * across several ticks; {@code applyFilters} and {@code setGenerated} wait until they complete.</p>
 *
 * <p>When work is left over at tick end, the static {@code RoguelikeState.flagForGenerationCheck}
 * is set again so {@code onStartTick} runs on the next tick.</p>
 */
@Pseudo
@Mixin(
        targets = "com/greymerk/roguelike/events/WorldTickGenerateRooms",
        remap = false)
public class RoguelikeTimeSlicingMixin {

    /** Time-slicing budget gate for the {@code roguelike} facet. */
    private static final TickBudget.Gate GATE = TickBudget.gate("roguelike");


    /**
     * Reflective handle to the static {@code RoguelikeState.flagForGenerationCheck}; setting it to
     * {@code true} makes {@code onStartTick} run again. Stays null if it cannot be resolved, in which
     * case re-arming is skipped.
     */
    private static Field FLAG_FIELD;
    static {
        // Public static field, looked up by name; if it is missing, all re-arming silently stops.
        try {
            Class<?> stateClass = Class.forName("com.greymerk.roguelike.state.RoguelikeState");
            FLAG_FIELD = stateClass.getField("flagForGenerationCheck");
        } catch (Throwable ignored) {
            // FLAG_FIELD stays null
        }
    }

    /** The level whose {@code onStartTick} is currently running; set at tick begin, cleared at tick end. */
    private static ServerLevel currentLevel;

    /** A room was deferred this tick (chunk guard, vertical gate or unfinished stepped room). */
    private static boolean guardDeferred;

    /** A room was denied this tick because its centre chunk stayed absent past the wait cap. */
    private static boolean deniedThisTick;

    /** The loaded-rooms query ran this tick, so {@link #deniedThisTick} is meaningful. */
    private static boolean ranThisTick;

    /** Levels where the most recent run denied a room. */
    private static final Set<ServerLevel> DENIED_LEVELS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** A denied level is re-armed every N ticks so its queue is checked again. */
    private static final int DENIED_RECHECK_TICKS = 20;

    // --- chunk-readiness guard results (only used with OmgOpt.chunkGuard) ---
    private static final int CHUNKS_READY = 0;     // generate now
    /**
     * A deferral that re-arms, so the room is tried again next tick.
     */
    private static final int CHUNKS_WAIT = 1;      // a chunk is not ready yet → defer (re-arm)
    /**
     * A denial does not re-arm; the DENIED_LEVELS recheck picks it up every 20 ticks.
     */
    private static final int CHUNKS_DENIED = 2;    // centre chunk absent past the wait cap → skip, no re-arm
    /** room → chunk-guard deferrals. */
    private static final IdentityHashMap<Object, int[]> GUARD_WAITS = new IdentityHashMap<>();
    /** room → vertical-gate deferrals, counted separately from the chunk guard. */
    private static final IdentityHashMap<Object, int[]> VERTICAL_WAITS = new IdentityHashMap<>();
    /** Rooms past a wait cap; generated without further deferral until their body returns. */
    private static final Set<Object> FORCED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Inject(
            method = "onStartTick(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("HEAD"),
            require = 0)
    private static void evteTec$budgetTickBegin(ServerLevel level, CallbackInfo ci) {
        // a nav walk never stays open across ticks
        if (NavWalk.open) NavWalk.abort();
        // drop the per-tick chunk memo
        RoguelikeFastWorldReader.reset();
        // Per-tick flags are reset here; tick end reads them to decide on backlog and denial.
        currentLevel = level;
        guardDeferred = false;
        deniedThisTick = false;
        ranThisTick = false;

        // a level with a denied room is re-armed periodically
        if (FLAG_FIELD != null && !DENIED_LEVELS.isEmpty() && DENIED_LEVELS.contains(level)
                && (level.getGameTime() % DENIED_RECHECK_TICKS) == 0L) {
            // Re-arms only when game time is a multiple of 20, such as tick 40 or 60.
            try {
                FLAG_FIELD.setBoolean(null, true);
            } catch (Throwable ignored) {
                // field not writable → skip this re-arm
            }
        }
        // The budget window opens after the per-tick state is reset.
        GATE.tickBegin();
    }

    /**
     * Marks that the loaded-rooms query ran this tick.
     */
    @WrapOperation(
            method = "onStartTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/greymerk/roguelike/state/RoguelikeState;getLoadedRooms(Lcom/greymerk/roguelike/editor/IWorldEditor;)Ljava/util/List;"),
            require = 0)
    private static List<?> evteTec$sliceLoadedRooms(RoguelikeState state,
                                                    IWorldEditor editor,
                                                    Operation<List<?>> original) {
        // Without this call, deniedThisTick would stay false from no run, and tick end would then
        // leave DENIED_LEVELS unchanged.
        ranThisTick = true;
        return original.call(state, editor);
    }

    /**
     * Gate the per-room body. Cancelling skips the room for this tick; it stays ungenerated and is
     * retried later.
     */
    @Inject(
            method = "lambda$onStartTick$3(Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/room/IRoom;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private static void evteTec$budgetGate(
            IWorldEditor editor,
            IRoom room,
            CallbackInfo ci) {
        // --- chunk-readiness guard (opt-in), checked before the budget:
        //       • CHUNKS_WAIT   → defer + re-arm.
        //       • CHUNKS_DENIED → skip without re-arming; the level is re-checked periodically. ---
        if (OmgOpt.chunkGuard) {
            // The chunk guard runs before the vertical gate and the budget, so a room waiting on
            // chunks uses no budget.
            int chunks = roomChunksReady(room);
            if (chunks == CHUNKS_WAIT) {
                GATE.noteDeferred();
                guardDeferred = true;
                ci.cancel();
                return;
            }
            if (chunks == CHUNKS_DENIED) {
                // A denied room is not counted as deferred, so on its own it does not set the
                // backlog re-arm.
                deniedThisTick = true;
                ci.cancel();
                return;
            }
        }

        // --- vertical gate (opt-in): defer a room no player is near yet; the wait cap
        //     force-generates it eventually. ---
        if (OmgOpt.roguelikeVerticalGate && !isPlayerNearRoomVertically(room)) {
            GATE.noteDeferred();
            guardDeferred = true;
            OmgOpt.ROGUELIKE_VERTICAL_DEFERRED.incrementAndGet();
            ci.cancel();
            return;
        }

        // --- per-tick room slice: once `slice` rooms have started this tick, defer the rest. ---
        TickBudget.Settings slice = GATE.settings();
        // The slice counts rooms started, not time; a slice of 0 turns the count limit off.
        if (slice.enabled() && slice.slice() > 0 && GATE.started() >= slice.slice()) {
            GATE.noteDeferred();
            ci.cancel();
            return;
        }

        // admit is called last, so deferrals above never consume budget.
        if (!GATE.admit()) {
            // denied by the time budget → retried on a later tick
            ci.cancel();
            return;
        }

        // closed at the matching @Inject(RETURN) below
        if (OmgOpt.navWalk) {
            // Opened only after admission; the RETURN handler and tick start both close it.
            NavWalk.begin(currentLevel);
        }
    }

    /** Vertical-gate deferrals before a room is force-generated. */
    private static final int VERTICAL_WAIT_CAP = 400;
    /** Horizontal radius (blocks) of the proximity test. */
    private static final int VERTICAL_HORIZONTAL_RADIUS = 192;
    /** Size above which {@link #VERTICAL_WAITS} is cleared. */
    private static final int VERTICAL_WAITS_MAX = 2048;

    /**
     * Is any player of the current level within the horizontal radius and within
     * {@code OmgOpt.roguelikeVerticalDistance} blocks vertically of the room? Returns {@code true}
     * when there is no level, no player or no room position, and once the room is past the wait cap.
     *
     * @return {@code true} ⇒ generate the room now; {@code false} ⇒ defer it.
     */
    private static boolean isPlayerNearRoomVertically(IRoom room) {
        // A forced room skips the vertical check until its body returns.
        if (FORCED.contains(room)) return true;

        ServerLevel level = currentLevel;
        // Each early pass drops the wait counter so a later deferral starts again from zero.
        if (level == null) { VERTICAL_WAITS.remove(room); return true; }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) { VERTICAL_WAITS.remove(room); return true; }

        Coord pos = room.getWorldPos();
        if (pos == null) { VERTICAL_WAITS.remove(room); return true; }

        final int roomY = pos.getY();
        final int roomX = pos.getX();
        final int roomZ = pos.getZ();
        final int maxV = OmgOpt.roguelikeVerticalDistance;
        // Squared so the test needs no square root: 192 squared is 36864.
        final double maxHDistSq = (double) VERTICAL_HORIZONTAL_RADIUS * VERTICAL_HORIZONTAL_RADIUS;
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            double dx = p.getX() - roomX;
            double dz = p.getZ() - roomZ;
            // The horizontal test comes first; vertical distance counts only for players within
            // the 192-block radius.
            if (dx * dx + dz * dz > maxHDistSq) continue;
            if (Math.abs(p.getY() - roomY) <= maxV) {
                VERTICAL_WAITS.remove(room);
                return true;
            }
        }

        // no player near → defer, counting toward the wait cap
        if (VERTICAL_WAITS.size() > VERTICAL_WAITS_MAX) VERTICAL_WAITS.clear();
        // A bare clear drops every room's progress, so counts restart after overflow.
        int[] waited = VERTICAL_WAITS.computeIfAbsent(room, k -> new int[1]);
        // The room is deferred on waits 1 through 400 and forced on wait 401.
        if (++waited[0] > VERTICAL_WAIT_CAP) {
            VERTICAL_WAITS.remove(room);
            markForced(room);
            OmgOpt.ROGUELIKE_VERTICAL_FORCED.incrementAndGet();
            return true;
        }
        return false;
    }

    /**
     * After a room body returns: close the nav walk and drop the room's wait counters and forced mark.
     */
    @Inject(
            method = "lambda$onStartTick$3(Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/room/IRoom;)V",
            at = @At("RETURN"),
            require = 0)
    private static void evteTec$roomEnd(
            IWorldEditor editor,
            IRoom room,
            CallbackInfo ci) {
        // This runs on every return, including after stepped rooms, so the forced mark only lasts
        // one body.
        NavWalk.end();
        GUARD_WAITS.remove(room);
        VERTICAL_WAITS.remove(room);
        FORCED.remove(room);
    }

    /**
     * Whether {@code room} generates step by step: it must implement {@link ISteppedRoom} with
     * {@link OmgOpt#roguelikeSteppedRooms} on; experimental rooms additionally need
     * {@code OmgOpt.roguelikeSteppedRoomsExtra}.
     *
     * @param room the room about to generate.
     * @return whether {@code room} is stepped.
     */
    private static boolean steps(Object room) {
        // Experimental stepped rooms also need the extra option; otherwise they generate in one
        // call.
        return OmgOpt.roguelikeSteppedRooms
                && room instanceof ISteppedRoom s
                && (!s.experimental() || OmgOpt.roguelikeSteppedRoomsExtra);
    }

    /** Marks a room as past its wait cap; the set is cleared when it grows too large. */
    private static void markForced(Object room) {
        // Clearing drops forced marks, so those rooms may defer again.
        if (FORCED.size() > 4096) FORCED.clear();
        FORCED.add(room);
    }

    /**
     * Call-wrap {@code room.generate(editor)}: a stepped room advances by one budgeted step and, if
     * not finished, is deferred to the next tick; other rooms generate normally.
     */
    @WrapOperation(
            method = "lambda$onStartTick$3(Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/room/IRoom;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/greymerk/roguelike/dungeon/room/IRoom;generate(Lcom/greymerk/roguelike/editor/IWorldEditor;)V"),
            require = 0)
    private static void evteTec$generateRoom(
            IRoom room,
            IWorldEditor editor,
            Operation<Void> original) {
        // The instanceof check repeats what steps() tests but binds the variable.
        if (!steps(room) || !(room instanceof ISteppedRoom stepped)) {
            original.call(room, editor);
            return;
        }
        // A false return means work remains; marking guardDeferred makes tick end re-arm.
        if (!stepped.stepGeneration(editor, GATE)) {
            GATE.noteDeferred(); // keep re-arming while work remains
            guardDeferred = true;
        }
    }

    /**
     * Call-wrap {@code room.applyFilters(editor)}: skipped for a stepped room that is not complete yet.
     */
    @WrapOperation(
            method = "lambda$onStartTick$3(Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/room/IRoom;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/greymerk/roguelike/dungeon/room/IRoom;applyFilters(Lcom/greymerk/roguelike/editor/IWorldEditor;)V"),
            require = 0)
    private static void evteTec$applyFilters(
            IRoom room,
            IWorldEditor editor,
            Operation<Void> original) {
        // Filters run once, on the tick stepGeneration finishes.
        if (!steps(room) || !(room instanceof ISteppedRoom stepped) || stepped.isComplete()) {
            original.call(room, editor);
        }
        // else: still generating — filters run on the tick the room completes.
    }

    /**
     * Call-wrap {@code room.setGenerated(generated)}: skipped for a stepped room that is not complete
     * yet, so it stays queued.
     */
    @WrapOperation(
            method = "lambda$onStartTick$3(Lcom/greymerk/roguelike/editor/IWorldEditor;Lcom/greymerk/roguelike/dungeon/room/IRoom;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/greymerk/roguelike/dungeon/room/IRoom;setGenerated(Z)V"),
            require = 0)
    private static void evteTec$setGenerated(
            IRoom room,
            boolean generated,
            Operation<Void> original) {
        // Skipping this keeps the room ungenerated, so getLoadedRooms returns it again.
        if (!steps(room) || !(room instanceof ISteppedRoom stepped) || stepped.isComplete()) {
            original.call(room, generated);
        }
        // else: incomplete — the room stays ungenerated for a later tick.
    }

    /**
     * Chunk-readiness check for a queued room:
     * <ul>
     *   <li>{@link #CHUNKS_READY} — the chunks under the room's bounding box are ready, or there is
     *       no level / no box / the room is forced / an exception occurred.</li>
     *   <li>{@link #CHUNKS_WAIT} — not ready yet; defer, up to 400 times.</li>
     *   <li>{@link #CHUNKS_DENIED} — past the cap and the box's centre chunk is not loaded.</li>
     * </ul>
     * Past the cap with the centre chunk loaded, the room is forced and generates.
     *
     * @param room the queued room.
     * @return one of {@link #CHUNKS_READY} / {@link #CHUNKS_WAIT} / {@link #CHUNKS_DENIED}.
     */
    private static int roomChunksReady(IRoom room) {
        ServerLevel level = currentLevel;
        // A forced room and a missing level both pass; guard errors also fail open to READY.
        if (level == null || FORCED.contains(room)) return CHUNKS_READY;
        try {
            Optional<IBounded> box = room.getBoundingBox();
            if (box == null || box.isEmpty()) return CHUNKS_READY;
            Coord a = box.get().getStart();
            Coord b = box.get().getEnd();

            // Margin and preload come from the options and widen the area checked.
            if (ChunkReadiness.ready(level, a.getX(), a.getZ(), b.getX(), b.getZ(),
                    OmgOpt.chunkMargin, OmgOpt.chunkPreload)) {
                GUARD_WAITS.remove(room);
                return CHUNKS_READY;
            }

            // As with the vertical waits, overflow drops all counters.
            if (GUARD_WAITS.size() > 2048) GUARD_WAITS.clear();
            int[] waited = GUARD_WAITS.computeIfAbsent(room, k -> new int[1]);
            // Past 400 deferrals, look only at the centre chunk to decide between deny and force.
            if (++waited[0] > 400) {
                // block-coordinate centre of the box
                int midX = (a.getX() + b.getX()) >> 1;
                int midZ = (a.getZ() + b.getZ()) >> 1;
                if (level.getChunkSource().getChunkNow(midX >> 4, midZ >> 4) == null) {
                    // Holding at 400 means every later call re-tests the centre chunk.
                    waited[0] = 400; // centre chunk absent: stay at the cap and deny
                    OmgOpt.CHUNK_DEFERRED.incrementAndGet();
                    return CHUNKS_DENIED;
                }
                GUARD_WAITS.remove(room);
                markForced(room);
                OmgOpt.CHUNK_FORCED.incrementAndGet();
                return CHUNKS_READY;
            }
            OmgOpt.CHUNK_DEFERRED.incrementAndGet();
            return CHUNKS_WAIT;
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here; Errors still propagate.
            return CHUNKS_READY;
        }
    }

    /**
     * Tick end: close the nav walk, drop the chunk memo, update the denied-level set and re-arm
     * {@code flagForGenerationCheck} when work is left over.
     */
    @Inject(
            method = "onStartTick(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("RETURN"),
            require = 0)
    private static void evteTec$budgetTickEnd(ServerLevel level, CallbackInfo ci) {
        // NavWalk is closed at tick end as well, in case a room body threw.
        NavWalk.end();
        RoguelikeFastWorldReader.reset();
        currentLevel = null;
        // The gate reports leftover work; guardDeferred adds chunk, vertical and stepped
        // deferrals.
        boolean backlog = GATE.tickEnd() || guardDeferred;

        // The denied set changes only when the query ran, so a tick that skipped the query keeps
        // the old state.
        if (ranThisTick && level != null) {
            if (deniedThisTick) DENIED_LEVELS.add(level);
            else DENIED_LEVELS.remove(level);
        }
        // With no backlog the flag is left alone, and the mod then runs onStartTick only when it
        // flags it itself.
        if (backlog && FLAG_FIELD != null) {
            try {
                FLAG_FIELD.setBoolean(null, true);
            } catch (Throwable ignored) {
                // field not writable → no re-arm
            }
        }
    }
}
