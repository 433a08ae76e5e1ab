package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Spawn warm-up: requests the chunks in a (2r+1)^2 area around the world spawn up to FULL,
 * nearest first.
 * <p>
 * Normal mode: start(server) issues all requests without waiting and keeps the futures;
 * finish(server) then waits for them inside the server's managed block, at most 90 s after
 * they were asked for (unless spawn_warmup_nowait is set).
 * <p>
 * Idle mode: armIdle(server) prepares the order, and idleTick(server) issues the requests in
 * batches while nobody is online, until a player comes, the time budget is used up or all
 * chunks are done.
 */
public final class SpawnWarmup {

    /** The warm-up chunk futures issued by start(), waited for in finish(). null when none. */
    private static volatile List<CompletableFuture<?>> pending;

    private SpawnWarmup() {
    }

    /**
     * Read once at class load; changing the system property later has no effect.
     */
    private static final boolean NOWAIT = Boolean.getBoolean("structure_omg_optimization.spawn_warmup_nowait");
    private static volatile long startedAt;

    /** last warm-up radius in chunks; read for the reports in finish() and idleTick(). */
    private static volatile int warmRadius;

    /** at most this many idle chunk requests in flight at once */
    private static final int IDLE_BATCH = 24;
    private static final long IDLE_LIMIT_NANOS = 60_000_000_000L; // idle mode stops after this long

    /** Issues the warm-up requests and returns immediately; finish() waits. */
    public static void start(MinecraftServer server) {
        if (OmgOpt.spawnWarmupRadius <= 0 || OmgOpt.spawnWarmupIdle) {
            return; // off, or idle mode is used instead
        }
        try {
            int radius = OmgOpt.spawnWarmupRadius;
            startedAt = System.nanoTime();
            ServerLevel level = server.overworld();
            BlockPos spawn = server.getRespawnData().pos();
            // Shifting by 4 is a floor division by 16, so negative block coordinates map
            // correctly, e.g. -7 gives chunk -1.
            int cx = spawn.getX() >> 4;
            int cz = spawn.getZ() >> 4;
            List<ChunkPos> order = new ArrayList<>();
            // Radius 2 gives a 5 x 5 area, 25 chunks.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    order.add(new ChunkPos(cx + dx, cz + dz));
                }
            }
            // nearest chunks first
            order.sort(Comparator
                    .comparingInt(p -> (p.x() - cx) * (p.x() - cx) + (p.z() - cz) * (p.z() - cz)));
            ServerChunkCache cache = level.getChunkSource();
            List<CompletableFuture<?>> futures = new ArrayList<>(order.size());
            for (ChunkPos p : order) {
                // The future is only requested here; start() never blocks on chunk generation.
                futures.add(cache.getChunkFuture(p.x(), p.z(), ChunkStatus.FULL, true));
            }
            warmRadius = radius;
            pending = futures;
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG warm-up] not started: {}", t.toString());
        }
    }

    /** Waits for the chunks requested by start(), unless spawn_warmup_nowait is set. */
    public static void finish(MinecraftServer server) {
        List<CompletableFuture<?>> futures = pending;
        if (futures == null) {
            return;
        }
        // Cleared first so a second finish() call does not wait or report again.
        pending = null;
        if (NOWAIT) {
            // not waiting: the chunks keep loading in the background
            EvteTecOptimization.LOGGER.info("[Structure OMG warm-up] {} chunks around the spawn (radius {}) asked for {} ms ago, not waited for (spawn_warmup_nowait)",
                    futures.size(), warmRadius, (System.nanoTime() - startedAt) / 1_000_000L);
            return;
        }
        try {
            // wait until every warm-up chunk is done, at most 90 s after they were asked for
            long t0 = startedAt;
            long waitFrom = System.nanoTime();
            // managedBlock keeps the server running tasks while waiting, which the chunk futures
            // need to complete.
            server.managedBlock(
                    () -> futures.stream().allMatch(CompletableFuture::isDone)
                            || System.nanoTime() - t0 > 90_000_000_000L);
            EvteTecOptimization.LOGGER.info("[Structure OMG warm-up] {} chunks around the spawn (radius {}) ready {} ms after they were asked for; the server waited {} ms for them before it says Done",
                    futures.size(), warmRadius, (System.nanoTime() - t0) / 1_000_000L,
                    (System.nanoTime() - waitFrom) / 1_000_000L);
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG warm-up] not finished: {}", t.toString());
        }
    }

    // ---- idle mode: request the spawn chunks from the server tick while nobody is online ----------

    /** after this long no new idle requests are issued (default 4000 ms) */
    private static final long IDLE_ISSUE_NANOS = Long.getLong(
            "structure_omg_optimization.spawn_warmup_issue_ms", 4000L) * 1_000_000L;

    private static volatile boolean idleArmed;
    private static List<ChunkPos> idleOrder;
    private static int idleNext;
    private static long idleStart;
    /**
     * Touched only from idleTick() and armIdle(); the list is not thread-safe.
     */
    private static final List<CompletableFuture<?>> IDLE_FLIGHT = new ArrayList<>();

    /** Prepares idle mode; the requests are issued later by idleTick(). */
    public static void armIdle(MinecraftServer server) {
        if (OmgOpt.spawnWarmupRadius <= 0 || !OmgOpt.spawnWarmupIdle) {
            return;
        }
        try {
            int radius = OmgOpt.spawnWarmupRadius;
            BlockPos spawn = server.getRespawnData().pos();
            int cx = spawn.getX() >> 4;
            int cz = spawn.getZ() >> 4;
            List<ChunkPos> order = new ArrayList<>();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    order.add(new ChunkPos(cx + dx, cz + dz));
                }
            }
            order.sort(Comparator.comparingInt(
                    p -> (p.x() - cx) * (p.x() - cx) + (p.z() - cz) * (p.z() - cz)));
            idleOrder = order;
            idleNext = 0;
            IDLE_FLIGHT.clear();
            // Idle mode and start() never both apply; this makes sure finish() has no stale
            // futures.
            pending = null; // nothing for finish() to wait for
            idleStart = System.nanoTime();
            warmRadius = radius;
            // idleArmed is volatile and set last, so a tick that sees it true also sees the
            // prepared order.
            idleArmed = true; // set last, once the order is ready
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG warm-up] idle mode not started: {}", t.toString());
        }
    }

    /** Idle step: issues more requests, and disarms and reports once a player is online, the
     *  time is up or all requested chunks are done. */
    public static void idleTick(MinecraftServer server) {
        if (!idleArmed) {
            return;
        }
        try {
            long now = System.nanoTime();
            boolean stop = server.getPlayerList().getPlayerCount() > 0
                    || now - idleStart > IDLE_LIMIT_NANOS;
            // once the issue time is up, only what is in flight is waited for
            boolean issueClosed = now - idleStart > IDLE_ISSUE_NANOS;
            IDLE_FLIGHT.removeIf(CompletableFuture::isDone);
            if (!stop && !issueClosed) {
                ServerChunkCache cache = server.overworld().getChunkSource();
                while (IDLE_FLIGHT.size() < IDLE_BATCH && idleNext < idleOrder.size()
                        && server.getPlayerList().getPlayerCount() <= 0) {
                    ChunkPos p = idleOrder.get(idleNext++);
                    IDLE_FLIGHT.add(cache.getChunkFuture(p.x(), p.z(), ChunkStatus.FULL, true));
                }
            }
            // Ends on a player, the overall limit, or when nothing more will be issued and nothing
            // is in flight.
            if (stop || ((issueClosed || idleNext >= idleOrder.size()) && IDLE_FLIGHT.isEmpty())) {
                idleArmed = false;
                EvteTecOptimization.LOGGER.info("[Structure OMG warm-up] idle mode (radius {}): {} of {} chunks around the spawn asked for, {} still running, {} ms after Done{}",
                        warmRadius, idleNext, idleOrder.size(), IDLE_FLIGHT.size(),
                        (System.nanoTime() - idleStart) / 1_000_000L,
                        server.getPlayerList().getPlayerCount() > 0 ? " (a player came: stopped)"
                                : issueClosed && idleNext < idleOrder.size()
                                        ? " (time budget reached: the rest was not asked for)" : "");
            }
        } catch (Throwable t) {
            idleArmed = false;
            EvteTecOptimization.LOGGER.warn("[Structure OMG warm-up] idle mode stopped: {}", t.toString());
        }
    }

    /** Drops all warm-up state. */
    public static void shutdown() {
        idleArmed = false;
        pending = null;
        idleOrder = null;
        IDLE_FLIGHT.clear();
    }
}
