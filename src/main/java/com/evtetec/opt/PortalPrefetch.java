package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.tickbudget.TickBudget;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.level.portal.TeleportTransition;

/**
 * Nether portal trips: prefetch the chunks around the exit position with
 * PORTAL tickets (A), optionally hold the entity back until those chunks are
 * generated (B), and log per-search timings and chunk states (C, verify).
 *
 * The mixins only call into this class.
 */
public final class PortalPrefetch {

    /** Ticket level of the prefetch tickets (one above FULL_LEVEL). */
    public static final int PREFETCH_LEVEL = 34;
    /** Ticket level at which a chunk is FULL. */
    private static final int FULL_LEVEL = 33;
    /** Half-width in blocks of the search box around the destination position. */
    private static final int REACH = 19;
    /** A gap longer than this between hold steps starts a new hold episode. */
    private static final int HOLD_GAP_TICKS = 40;

    /** Place prefetch tickets while a player's portal countdown runs. */
    public static volatile boolean prefetch = false;
    /** Hold entities back until the exit chunks are generated (bounded by deferMaxTicks). */
    public static volatile boolean defer = false;
    /** Either prefetch or defer on — gates the mixin hooks. */
    public static volatile boolean enabled = false;
    /** Longest hold of one episode, in ticks. */
    public static volatile int deferMaxTicks = 200;
    /** Per-search chunk-state and timing logs. */
    public static volatile boolean verify = false;

    /**
     * Set when the prefetch status is unusable or after 3 errors; every entry point checks it, and
     * nothing in this class ever clears it again.
     */
    private static volatile boolean broken = false;
    /** The chunk status a prefetch ticket generates — derived once, sanity-checked. */
    private static volatile ChunkStatus prefetchStatus;

    // ---- counters ----
    /** Player countdowns that placed prefetch tickets, counted once per track. */
    public static final AtomicLong EARLY = new AtomicLong();
    /** Searches that went on to create a new portal, counted once per track. */
    public static final AtomicLong CREATES = new AtomicLong();
    /** Generation tasks scheduled toward the prefetch status. */
    public static final AtomicLong SCHEDULED = new AtomicLong();
    /**
     * Prefetch tickets placed, one per chunk of the box plus ring that was not already FULL.
     */
    public static final AtomicLong REQUESTS = new AtomicLong();
    /** Ticket requests skipped because the chunk was already FULL. */
    public static final AtomicLong REQUESTED_FULL = new AtomicLong();
    /**
     * Total held ticks over all entities; one per held() call.
     */
    public static final AtomicLong HOLD_TICKS = new AtomicLong();
    /**
     * Hold episodes counted, one per entity until its release clears heldOnce.
     */
    public static final AtomicLong HELD = new AtomicLong();
    /**
     * Releases because every box and ring chunk reached the prefetch status, and releases at
     * deferMaxTicks; only held entities are counted.
     */
    public static final AtomicLong RELEASED_READY = new AtomicLong();
    public static final AtomicLong RELEASED_CAP = new AtomicLong();
    /** Count and durations of the server-thread portal searches. */
    public static final AtomicLong SEARCHES = new AtomicLong();
    /**
     * Summed and longest search time in nanoseconds, and searches of 50 ms or more.
     */
    public static final AtomicLong SEARCH_NANOS = new AtomicLong();
    public static final AtomicLong SEARCH_MAX_NANOS = new AtomicLong();
    public static final AtomicLong SEARCH_SLOW = new AtomicLong();
    /** verify: searches logged + search-box chunks not FULL at the first request that are FULL at the search. */
    public static final AtomicLong VERIFIED = new AtomicLong();
    /**
     * Box chunks that went from not FULL to FULL between the first request and the search. A
     * non-zero value is logged as a warning, because level-34 tickets alone do not make a chunk
     * FULL.
     */
    public static final AtomicLong MADE_FULL = new AtomicLong();
    /**
     * Errors from all hooks. fail() switches the feature off once this reaches 3; afterSearch only
     * counts here.
     */
    public static final AtomicLong ERRORS = new AtomicLong();

    /** Thrown to hold a trip back while the exit chunks are not ready; the caller must catch it. */
    public static final class Hold extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * No cause, no suppression and no stack trace, so the single shared HOLD instance is cheap
         * to throw every held tick.
         */
        Hold() { super("portal exit chunks not ready", null, false, false); }
    }
    private static final Hold HOLD = new Hold();

    /** The trip context the portal-creation hook needs: level, entity and track. */
    public static final class Ctx {
        /**
         * Captured by enter() at the start of a teleport so that beforeCreate, deep inside the
         * portal forcer, can find which entity and track it belongs to.
         */
        final ServerLevel level; final Entity entity; final Track track;
        Ctx(ServerLevel l, Entity e, Track t) { level = l; entity = e; track = t; }
    }
    /** The context of the portal teleport running on this thread. */
    private static final ThreadLocal<Ctx> CTX = new ThreadLocal<>();

    /** Hold-state value for 'no active episode'. */
    public static final long NO_EPISODE = Long.MIN_VALUE / 2;

    /** Per-entity portal trip state. */
    public static final class Track {
        /**
         * Chunk-box key and game tick of the last ticket request. Long.MIN_VALUE makes the first
         * request always fire, because no real key matches it.
         */
        long boxKey = Long.MIN_VALUE;
        long lastRequestTick = Long.MIN_VALUE;
        /** Permanent: the processor is not the nether portal's; the entity is skipped from then on. */
        boolean notVanilla;
        /** The current hold is counted in HELD (cleared on release). */
        boolean heldOnce;
        /** Counted once per track in EARLY / CREATES. */
        boolean countedEarly;
        /**
         * Counted once per track in CREATES; it is never reset, so a later trip by the same entity
         * is not counted again.
         */
        boolean countedCreate;
        /** Ticks this entity was held. */
        int heldTicks;
        /** Portal cooldown at the teleport, restored on each held tick. */
        int cooldownBefore;
        /** verify: which chunks of the search box were FULL at the first ticket request, and the box bounds. */
        BitSet fullAtStart; int x0, z0, x1, z1;
    }

    private PortalPrefetch() {}

    /** Reads the flags from the config. */
    public static void reload() {
        boolean master = OmgOpt.configMaster();
        prefetch = master && TickBudget.configBool("universal.portal_prefetch", false);
        defer = master && TickBudget.configBool("universal.portal_defer", false);
        enabled = prefetch || defer;
        // Clamped to 1..1200 ticks, so a hold lasts at most a minute even if the config is wrong.
        deferMaxTicks = Math.max(1, Math.min(1200,
                TickBudget.configInt("universal.portal_defer.max_ticks", 200)));
        verify = master && TickBudget.configBool("universal.portal_prefetch_verify", false);
    }

    /** Flips one half and keeps 'enabled' consistent. */
    public static void setPrefetch(boolean v) { prefetch = v; enabled = prefetch || defer; }
    /**
     * Each setter recomputes 'enabled', so the mixin gate follows both halves.
     */
    public static void setDefer(boolean v) { defer = v; enabled = prefetch || defer; }
    public static void error(Throwable t, String where) { fail(t, where); }

    /** Resets all counters. */
    public static void resetCounters() {
        for (AtomicLong a : new AtomicLong[]{EARLY, CREATES, SCHEDULED, REQUESTS, REQUESTED_FULL,
                HOLD_TICKS, HELD, RELEASED_READY, RELEASED_CAP, SEARCHES, SEARCH_NANOS,
                SEARCH_MAX_NANOS, SEARCH_SLOW, VERIFIED, MADE_FULL, ERRORS}) a.set(0);
    }

    /** State line for the 'portal' group. */
    public static String state() {
        return "portal_prefetch=" + (prefetch ? "on" : "off")
                + " portal_defer=" + (defer ? "on(max " + deferMaxTicks + " ticks)" : "off")
                + " portal_verify=" + (verify ? "on" : "off");
    }

    /** Counters line for the 'portal' group. */
    public static String counters() {
        return "portal trips: " + SEARCHES.get() + " searches, "
                + String.format(Locale.ROOT, "%.1f", SEARCH_NANOS.get() / 1e6) + " ms in them, longest "
                + SEARCH_MAX_NANOS.get() / 1_000_000L + " ms, " + SEARCH_SLOW.get() + " over 50 ms"
                + " | prefetch: " + CREATES.get() + " new-portal searches, " + EARLY.get()
                + " early (player countdown), " + SCHEDULED.get() + " generation requests, "
                + REQUESTS.get() + " chunk tickets (" + REQUESTED_FULL.get() + " chunks already FULL got none)"
                + " | hold: " + HELD.get() + " entities held for " + HOLD_TICKS.get() + " ticks, "
                + RELEASED_READY.get() + " released ready, " + RELEASED_CAP.get() + " released at the cap"
                + " | verify: " + VERIFIED.get() + " searches logged, chunks of the search box"
                + " that were not FULL at the first request and were FULL at the search " + MADE_FULL.get()
                + " | errors " + ERRORS.get();
    }

    // ---- A: the prefetched chunk status ----

    private static ChunkStatus prefetchStatus() {
        ChunkStatus s = prefetchStatus;
        if (s == null) {
            // Level 34 is one above FULL_LEVEL 33. It should map to the status just below FULL,
            // which is what makes the ticket generate terrain without loading the chunk as FULL.
            s = ChunkLevel.generationStatus(PREFETCH_LEVEL);
            prefetchStatus = s;
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG portal] prefetch level {} generates a chunk up to status {} (FULL is level {})",
                    PREFETCH_LEVEL, s, FULL_LEVEL);
            // The prefetch level must generate a chunk, but not to FULL;
            // otherwise switch the whole feature off.
            if (s == null || s == ChunkStatus.FULL) broken = true;
        }
        return s;
    }

    private static void fail(Throwable t, String where) {
        long n = ERRORS.incrementAndGet();
        // The first three errors are logged with their stack traces. The third one also disables
        // the feature, so later errors are silent.
        if (n <= 3) EvteTecOptimization.LOGGER.warn("[Structure OMG portal] error in " + where + "; the vanilla portal code runs", t);
        if (n >= 3) { broken = true; EvteTecOptimization.LOGGER.warn("[Structure OMG portal] switched off after 3 errors"); }
    }

    // ---- destination geometry ----

    /** The other level of a nether portal trip (Nether <-> Overworld). */
    private static ServerLevel destinationLevel(ServerLevel src) {
        // Only nether trips: a trip from any level other than the Nether goes to the Nether, and
        // the End is never treated as special.
        return src.getServer().getLevel(src.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
    }

    /** The scaled destination position, clamped to the destination's world border. */
    private static BlockPos destinationPos(ServerLevel src, ServerLevel dest, Entity e) {
        WorldBorder border = dest.getWorldBorder();
        double scale = DimensionType.getTeleportationScale(src.dimensionType(), dest.dimensionType());
        // Horizontal coordinates are scaled (for example 1/8 from the Overworld to the Nether:
        // x=800 becomes 100), y is kept, and the result is clamped to the destination border.
        return border.clampToBounds(e.getX() * scale, e.getY(), e.getZ() * scale);
    }

    private static long boxKey(BlockPos pos) {
        // Combines the min and max chunk corners of the ±REACH box. Example: x=100, z=100 gives
        // chunks 5..7 on both axes. Collisions only cost one skipped refresh until
        // TICKET_REFRESH_TICKS passes.
        return ChunkPos.pack((pos.getX() - REACH) >> 4, (pos.getZ() - REACH) >> 4) * 31L
                + ChunkPos.pack((pos.getX() + REACH) >> 4, (pos.getZ() + REACH) >> 4);
    }

    // ---- A: the prefetch during the portal countdown ----

    /**
     * Called after the portal processor ran for the entity: records the
     * cooldown when the teleport goes ahead, otherwise places prefetch tickets
     * for a player's running countdown.
     */
    public static void afterProcess(Track tr, PortalProcessor proc, ServerLevel level, Entity entity,
                                    boolean canUse, boolean go, boolean wasInside) {
        if (!enabled || broken || !canUse || tr.notVanilla) return;
        try {
            // The first non-nether processor marks the track for good, so custom portals never get
            // prefetched or held.
            if (!proc.isSamePortal((Portal) Blocks.NETHER_PORTAL)) { tr.notVanilla = true; return; }   // only nether portals
            // On the tick the teleport fires, remember the cooldown so that held ticks can restore
            // it and the held entity is not locked into a fresh cooldown.
            if (go) { tr.cooldownBefore = entity.getPortalCooldown(); return; }
            if (!prefetch || !(entity instanceof ServerPlayer) || !wasInside
                    || entity.isOnPortalCooldown() || proc.getPortalTime() <= 0) return;
            ServerLevel dest = destinationLevel(level);
            if (dest == null) return;
            BlockPos pos = destinationPos(level, dest, entity);
            long now = level.getGameTime();
            // Re-issue the tickets when the box moved or the last request is stale.
            long key = boxKey(pos);
            if (key != tr.boxKey || now - tr.lastRequestTick >= TICKET_REFRESH_TICKS) {
                if (!tr.countedEarly) { tr.countedEarly = true; EARLY.incrementAndGet(); }
                tr.boxKey = key;
                tr.lastRequestTick = now;
                tickets(tr, dest, pos);
            }
            // Runs every countdown tick, even when the tickets were not re-issued, to push holders
            // that now exist toward the prefetch status.
            pump(dest, pos);
        } catch (Throwable t) {
            fail(t, "afterProcess");
        }
    }

    // ---- context + hold (B), called from the mixins ----

    public static Ctx enter(ServerLevel level, Entity entity, Track tr) {
        Ctx prev = CTX.get();
        CTX.set(new Ctx(level, entity, tr));
        // Returns the previous context so that nested teleports on the same thread restore it in
        // exit().
        return prev;
    }

    public static void exit(Ctx prev) {
        if (prev == null) CTX.remove(); else CTX.set(prev);
    }

    public static Ctx current() { return CTX.get(); }

    /**
     * One held tick: restores the portal cooldown from before the teleport
     * and counts the held ticks and the held entities.
     */
    public static void held(Track tr, Entity entity) {
        entity.setPortalCooldown(tr.cooldownBefore);
        tr.heldTicks++;
        HOLD_TICKS.incrementAndGet();
        if (!tr.heldOnce) { tr.heldOnce = true; HELD.incrementAndGet(); }
    }

    /**
     * Called where vanilla is about to create a new portal at pos. Places the
     * prefetch tickets and, with defer on, throws Hold while the exit chunks
     * are not ready and the hold cap is not reached. Returns normally
     * otherwise and on every error.
     */
    public static void beforeCreate(Ctx c, PortalForcer forcer, BlockPos pos) {
        if (!enabled || broken || c == null || c.track.notVanilla) return;
        // Players with prefetch on get tickets here even if defer is off; other entities are only
        // handled with defer on.
        if (!defer && !(prefetch && c.entity instanceof ServerPlayer)) return;             // nothing to do for this entity
        try {
            ServerLevel dest = destinationLevel(c.level);
            // A forcer belonging to a different level means this is not the trip recorded in the
            // context, so it is left alone.
            if (dest == null || dest.getPortalForcer() != forcer) return;                   // not this trip's forcer
            Track tr = c.track;
            long now = c.level.getGameTime();
            long key = boxKey(pos);
            if (key != tr.boxKey || now - tr.lastRequestTick >= TICKET_REFRESH_TICKS) {
                tr.boxKey = key;
                tr.lastRequestTick = now;
                tickets(tr, dest, pos);
            }
            if (!tr.countedCreate) { tr.countedCreate = true; CREATES.incrementAndGet(); }
            pump(dest, pos);
            if (defer) {
                // The hold episode (first and last held tick) is stored on the entity.
                PortalHoldHolder hh = (PortalHoldHolder) c.entity;
                // The episode is stored on the entity rather than the track, so it survives
                // between teleport attempts and is cleared by afterSearch.
                long[] ep = {hh.evteTec$holdFirst(), hh.evteTec$holdLast()};
                boolean ready = ready(dest, pos);
                boolean capped = holdStep(now, ep, deferMaxTicks, ready);
                hh.evteTec$holdSet(ep[0], ep[1]);
                if (!capped && !ready) {
                    if (verify && (tr.heldTicks % 20) == 0) {
                        EvteTecOptimization.LOGGER.info("[Structure OMG portal verify] held {} ticks: {}",
                                now - ep[0], describe(dest, pos));
                    }
                    // The caller must catch Hold and skip the teleport this tick. Any other
                    // outcome falls through to vanilla portal creation.
                    throw HOLD;
                }
                if (tr.heldOnce) {
                    (capped ? RELEASED_CAP : RELEASED_READY).incrementAndGet();
                    tr.heldOnce = false;
                }
            }
            if (verify && tr.fullAtStart != null) {
                int n = 0;
                ServerChunkCache cache = dest.getChunkSource();
                for (int x = tr.x0; x <= tr.x1; x++) {
                    for (int z = tr.z0; z <= tr.z1; z++) {
                        // Same row-major bit index as tickets() uses; relies on the box bounds
                        // stored at the first request.
                        if (!tr.fullAtStart.get((x - tr.x0) * (tr.z1 - tr.z0 + 1) + (z - tr.z0))
                                && cache.hasChunk(x, z)) n++;    // hasChunk <=> the chunk status is FULL
                    }
                }
                MADE_FULL.addAndGet(n);
                if (n > 0) EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG portal verify] {} chunk(s) of the search box became FULL before the search"
                        + " although the prefetch holds level-{} tickets only (another loader, or a bug)", n, PREFETCH_LEVEL);
            }
        } catch (Hold h) {
            // Rethrown before the generic catch so that a hold is never counted as an error.
            throw h;
        } catch (Throwable t) {
            fail(t, "beforeCreate");
        }
    }

    // ---- internals ----

    /** Ticks after which the prefetch tickets of an unchanged box are requested again. */
    private static final int TICKET_REFRESH_TICKS = 100;

    /**
     * One step of a hold episode; ep holds the first and the last held tick.
     * A gap of more than HOLD_GAP_TICKS starts a new episode. Returns true if
     * the episode reached the cap; the caller holds when neither capped nor
     * ready.
     */
    public static boolean holdStep(long now, long[] ep, int cap, boolean chunksReady) {
        // Example: ep=[100,130], now=175 gives a gap of 45 > 40, so a new episode starts at 175.
        // With cap 200, the release comes at 375 at the latest.
        if (now - ep[1] > HOLD_GAP_TICKS) { ep[0] = now; ep[1] = now; }                  // new episode
        // Checked before the ready test, so a capped episode releases even if the chunks never
        // finish.
        boolean capped = now - ep[0] >= cap;                                             // max-hold backstop
        // ep[1] only advances while holding, so after a release the next trip a short time later
        // continues the same episode.
        if (!capped && !chunksReady) ep[1] = now;                                        // still held
        return capped;
    }

    /** Places PORTAL tickets at the prefetch level on the search box plus a one-chunk ring. */
    private static void tickets(Track tr, ServerLevel dest, BlockPos pos) {
        ServerChunkCache cache = dest.getChunkSource();
        prefetchStatus();
        // prefetchStatus() may have just set broken; no tickets at a level that would make the
        // chunks FULL.
        if (broken) return;
        int x0 = (pos.getX() - REACH) >> 4, z0 = (pos.getZ() - REACH) >> 4;
        int x1 = (pos.getX() + REACH) >> 4, z1 = (pos.getZ() + REACH) >> 4;
        // Snapshot taken only once per track, at the first request; later boxes keep the first
        // box's bounds.
        if (verify && tr.fullAtStart == null) {
            tr.x0 = x0; tr.z0 = z0; tr.x1 = x1; tr.z1 = z1;
            tr.fullAtStart = new BitSet();
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++)
                    // hasChunk(x, z) is true only for FULL chunks.
                    if (cache.hasChunk(x, z))
                        tr.fullAtStart.set((x - x0) * (z1 - z0 + 1) + (z - z0));
        }
        // One-chunk ring around the search box.
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                // Already FULL chunks get no ticket.
                if (cache.hasChunk(x, z)) {
                    REQUESTED_FULL.incrementAndGet();
                } else {
                    // These tickets are never removed here; they are PORTAL tickets, which expire
                    // on their own.
                    cache.addTicket(new Ticket(TicketType.PORTAL, PREFETCH_LEVEL), new ChunkPos(x, z));
                    REQUESTS.incrementAndGet();
                }
            }
    }

    /** Schedules generation toward the prefetch status for box chunks that have a holder but are not there yet. */
    private static void pump(ServerLevel dest, BlockPos pos) {
        if (broken) return;
        ServerChunkCache cache = dest.getChunkSource();
        ChunkStatus want = prefetchStatus();
        int x0 = ((pos.getX() - REACH) >> 4) - 1, z0 = ((pos.getZ() - REACH) >> 4) - 1;
        int x1 = ((pos.getX() + REACH) >> 4) + 1, z1 = ((pos.getZ() + REACH) >> 4) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Only chunks whose holders already exist are scheduled; a ticket added this tick
                // may not have made a holder yet, so the next call catches it.
                ChunkHolder h = cache.chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(x, z));
                if (h == null) continue;      // no holder yet
                ChunkAccess c = h.getLatestChunk();
                if (c != null && c.getPersistedStatus().isOrAfter(want)) continue;
                h.scheduleChunkGenerationTask(want, cache.chunkMap);
                SCHEDULED.incrementAndGet();
            }
        }
    }

    /** B's release test: every chunk of the search box plus the ring is at least at the prefetch status. */
    private static boolean ready(ServerLevel dest, BlockPos pos) {
        ServerChunkCache cache = dest.getChunkSource();
        ChunkStatus want = prefetchStatus();
        int x0 = ((pos.getX() - REACH) >> 4) - 1, z0 = ((pos.getZ() - REACH) >> 4) - 1;
        int x1 = ((pos.getX() + REACH) >> 4) + 1, z1 = ((pos.getZ() + REACH) >> 4) + 1;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                ChunkHolder h = cache.chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(x, z));
                // A missing holder means not ready, so the hold continues until the ticket is
                // processed or the cap is reached.
                if (h == null) return false;
                ChunkAccess c = h.getLatestChunk();
                if (c == null || !c.getPersistedStatus().isOrAfter(want)) return false;
            }
        return true;
    }

    // ---- verify-only ----

    /** ServerChunkCache.ticketStorage, read by reflection for the verify listing. */
    private static Field ticketStorageField;

    private static String ticketsOf(ServerChunkCache cache, int x, int z) {
        try {
            if (ticketStorageField == null) {
                // Uses the mapped field name; any lookup failure yields "?" and only affects the
                // verify log.
                ticketStorageField = ServerChunkCache.class.getDeclaredField("ticketStorage");   // mapped name
                ticketStorageField.setAccessible(true);
            }
            TicketStorage ts = (TicketStorage) ticketStorageField.get(cache);
            StringBuilder b = new StringBuilder();
            for (Ticket t : ts.getTickets(ChunkPos.pack(x, z))) b.append(t.getTicketLevel()).append(',');
            return b.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Verify listing of the box chunks: per chunk 'x,z=status[ticket levels]',
     * or 'noholder' / 'nochunk'.
     */
    private static String describe(ServerLevel dest, BlockPos pos) {
        ServerChunkCache cache = dest.getChunkSource();
        StringBuilder b = new StringBuilder();
        int x0 = ((pos.getX() - REACH) >> 4) - 1, z0 = ((pos.getZ() - REACH) >> 4) - 1;
        int x1 = ((pos.getX() + REACH) >> 4) + 1, z1 = ((pos.getZ() + REACH) >> 4) + 1;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                ChunkHolder h = cache.chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(x, z));
                ChunkAccess c = h == null ? null : h.getLatestChunk();
                b.append(x).append(',').append(z).append('=')
                 .append(h == null ? "noholder" : c == null ? "nochunk"
                         : c.getPersistedStatus().toString().replace("minecraft:", ""))
                 .append('[').append(ticketsOf(cache, x, z)).append("] ");
            }
        return b.toString();
    }

    /**
     * Order-sensitive hash of the worldgen heightmaps of the loaded chunks in
     * the box, plus the number of chunks that were not loaded.
     */
    private static String terrainSignature(ServerLevel dest, int x0, int z0, int x1, int z1) {
        ServerChunkCache cache = dest.getChunkSource();
        // A fixed seed and multiplier 31 over x, z, lx, lz in a fixed order, so two runs over the
        // same terrain give the same hex value. Chunks that are not loaded are skipped and only
        // counted.
        long h = 1125899906842597L;
        int missing = 0;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                LevelChunk c = cache.getChunkNow(x, z);
                if (c == null) { missing++; continue; }
                for (int lx = 0; lx < 16; lx++)
                    for (int lz = 0; lz < 16; lz++) {
                        h = 31 * h + c.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, lz);
                        h = 31 * h + c.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, lx, lz);
                    }
            }
        return Long.toHexString(h) + (missing > 0 ? "(" + missing + " missing)" : "");
    }

    /**
     * C: called once per server-thread portal search, with or without the
     * prefetch. Counts and times the search, logs searches of 200 ms or more,
     * and with verify on logs each resolved trip with a terrain signature.
     */
    public static void afterSearch(ServerLevel level, Entity entity, long nanos,
                                   TeleportTransition result, Track tr) {
        try {
            SEARCHES.incrementAndGet();
            SEARCH_NANOS.addAndGet(nanos);
            long prev;
            // CAS loop for a lock-free maximum; it retries only while another thread raced in a
            // smaller value that this one beats.
            while (nanos > (prev = SEARCH_MAX_NANOS.get()) && !SEARCH_MAX_NANOS.compareAndSet(prev, nanos)) { }
            // A resolved trip ends the hold episode.
            if (result != null && entity instanceof PortalHoldHolder hh) {
                hh.evteTec$holdSet(NO_EPISODE, NO_EPISODE);
            }
            if (nanos >= 50_000_000L) {
                SEARCH_SLOW.incrementAndGet();
                if (nanos >= 200_000_000L) {
                    EvteTecOptimization.LOGGER.info(
                            "[Structure OMG portal] the exit-portal search of {} took {} ms on the server thread"
                                    + " ({} -> {})",
                            EntityType.getKey(entity.getType()), nanos / 1_000_000L,
                            level.dimension().identifier(),
                            result == null ? "no destination" : result.newLevel().dimension().identifier());
                }
            }
            if (verify && result != null) {
                VERIFIED.incrementAndGet();
                String sig;
                try {
                    BlockPos p = destinationPos(level, result.newLevel(), entity);
                    sig = terrainSignature(result.newLevel(), (p.getX() - REACH) >> 4, (p.getZ() - REACH) >> 4,
                            (p.getX() + REACH) >> 4, (p.getZ() + REACH) >> 4);
                } catch (Throwable t) {
                    sig = "?" + t.getClass().getSimpleName();
                }
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG portal verify] {} {} -> {} dest={} search={} ms held={} ticks terrain={} mechanism={}",
                        EntityType.getKey(entity.getType()),
                        level.dimension().identifier(), result.newLevel().dimension().identifier(),
                        String.format(java.util.Locale.ROOT, "%.2f,%.2f,%.2f", result.position().x(),
                                result.position().y(), result.position().z()),
                        nanos / 1_000_000L, tr == null ? 0 : tr.heldTicks, sig,
                        enabled ? (defer ? "prefetch+hold" : "prefetch") : "off");
            }
        } catch (Throwable t) {
            // Only counted; it neither logs nor disables the feature, so the timing hook can never
            // switch the feature off.
            ERRORS.incrementAndGet();
        }
    }
}
