package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.universal.UniversalChunkGuard;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The controlled-room benchmark driver. <strong>Diagnostics only</strong>: with the flag off (the
 * default) it does nothing.
 *
 * <p>Each tick it places a bounded number of room-sized fills via
 * {@link net.minecraft.server.level.ServerLevel#setBlock} at deterministic, spaced block
 * positions. Flags are fixed at {@code Block.UPDATE_ALL}: no suppression, no hidden behavior. The
 * fills run at the start of each server tick and are budgeted and deadline-bounded.
 */
@Mixin(MinecraftServer.class)
public class RoomDriverMixin {

    /**
     * Vanilla's UPDATE_ALL value (neighbor updates plus client sync); the class doc promises these
     * flags, so changing this changes what the benchmark measures.
     */
    private static final int SET_BLOCK_FLAGS = 3;

    private static boolean enabled = false;
    private static int roomsPerTick = 3;
    private static int roomSizeX = 7;
    private static int roomSizeY = 5;
    private static int roomSizeZ = 7;
    private static int strideX = 8;
    private static int strideZ = 8;
    private static int originX = 20;
    private static int originZ = 20;

    // "Chunk-straddling" mode: every 8th room first warms the chunks of its footprint and is only
    // filled once all of them are ready; otherwise it is skipped and counted as not ready
    private static boolean straddleUnloaded = "on".equalsIgnoreCase(System.getProperty("structure_omg_optimization.straddle"));
    /**
     * Only compared against zero: any positive value makes straddle rooms warm their chunks before
     * the readiness check, and zero skips the warm-up.
     */
    private static int straddlePreloadTicks = 8;

    // time budget per tick for starting further rooms
    private static long tickBudgetNanos = 2_000_000L;

    // mutated in place (set then call) - never allocating a BlockPos per block is what makes
    // this steady-state writing rather than allocating
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    private static final BlockStateSet BLOCKS = new BlockStateSet();

    private static long ticks = 0;
    private static long rooms = 0;
    private static long setBlocks = 0;
    private static long reads = 0;
    private static long waits = 0;
    private static long notReady = 0; // straddle-mode rooms held back because a chunk was not ready
    private static int cursorRoom = 0;
    private static long lastSetBlocks = 0;
    private static long lastNotReady = 0;

    static {
        // Every driver.* property is read only when the driver is switched on, so tuning values
        // have no effect while it is off.
        String spec = System.getProperty("structure_omg_optimization.driver");
        if ("rooms".equalsIgnoreCase(spec)) {
            enabled = true;
            roomsPerTick = intProp("driver.rooms_per_tick", roomsPerTick);
            roomSizeX = intProp("driver.room_x", roomSizeX);
            roomSizeY = intProp("driver.room_y", roomSizeY);
            roomSizeZ = intProp("driver.room_z", roomSizeZ);
            originX = intProp("driver.origin_x", originX);
            originZ = intProp("driver.origin_z", originZ);
            EvteTecOptimization.LOGGER.info("[driver] rooms: on - {} rooms/tick, {}x{}x{} each, origin {},{},{}, flags {}",
                    roomsPerTick, roomSizeX, roomSizeY, roomSizeZ, originX, originZ, 0, SET_BLOCK_FLAGS);
        }
    }

    private static int intProp(String name, int fallback) {
        String v = System.getProperty("structure_omg_optimization." + name);
        if (v == null) return fallback;
        // A malformed number falls back to the default instead of failing class initialization, so
        // a typo silently keeps the default.
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void evteTec$driveRooms(BooleanSupplier haveTime, CallbackInfo ci) {
        if (!enabled) return;

        MinecraftServer server = (MinecraftServer) (Object) this;
        ServerLevel level = server.overworld();
        if (level == null) return;

        final long t0 = System.nanoTime();
        long roomWaits = 0;
        int filled = 0;
        for (int r = 0; r < roomsPerTick; r++) {
            // The first room of a tick always starts even if the server reports no time left, so
            // the driver makes progress on every tick.
            if (r > 0 && !haveTime.getAsBoolean()) break;
            // Rooms walk a 12 by 12 grid and then wrap; with stride 8 and origin 20 that covers x
            // and z 20..108, and room 13 lands at (28, 28).
            int rx = cursorRoom % 12;
            int rz = (cursorRoom / 12) % 12;
            int bx = originX + rx * strideX;
            int bz = originZ + rz * strideZ;
            // The cursor advances and the room is counted before the budget check, so a room
            // skipped by the break still counts as filled and is never retried.
            cursorRoom++;
            filled++;
            // Budget is checked before starting a room, not during it; a room already started runs
            // to completion or until haveTime turns false.
            if (System.nanoTime() - t0 > tickBudgetNanos) break;
            roomWaits += fillRoom(level, bx, bz, haveTime);
        }
        ticks++;
        rooms += filled;
        double ms = (System.nanoTime() - t0) / 1e6;
        // Per-window figures are deltas since the previous 20-tick log line; the room count shown
        // is the configured rooms per tick, not the number filled.
        if (ticks % 20 == 0) {
            EvteTecOptimization.LOGGER.info("[driver] tick {}: {} ms for {} room(s), {} setBlock, {} stallWrites (setBlock on an unloaded chunk), {} guardDefers | running total: {} rooms, {} setBlock, {} reads, {} stallWrites, {} guardDefers",
                    ticks, ms, roomsPerTick, setBlocks - lastSetBlocks, roomWaits, notReady - lastNotReady, rooms, setBlocks, reads, waits, notReady);
            lastNotReady = notReady;
            lastSetBlocks = setBlocks;
        }
    }

    /** Are every chunk of the room's footprint (plus a neighborhood) currently full? */
    private static boolean allChunksFull(ServerLevel level, int bx, int bz) {
        // Chunk range spans one block beyond the room on each side; e.g. bx=20, size 7 gives
        // blocks 19..28, which is chunk 1 only, while bx=28 gives 27..36, chunks 1..2.
        int cx0 = (bx - 1) >> 4, cx1 = (bx + roomSizeX + 1) >> 4;
        int cz0 = (bz - 1) >> 4, cz1 = (bz + roomSizeZ + 1) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                if (!com.evtetec.universal.UniversalChunkGuard.isChunkReadyNow(level, cx, cz)) return false;
            }
        }
        return true;
    }

    /** Warm a room's whole footprint (and neighborhood). */
    private static void preloadNextStraddle(ServerLevel level, int bx, int bz) {
        int cx0 = (bx - 1) >> 4, cx1 = (bx + roomSizeX + 1) >> 4;
        int cz0 = (bz - 1) >> 4, cz1 = (bz + roomSizeZ + 1) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // Result ignored: the call is made only for its side effect of asking the chunk
                // guard about, and so warming, each chunk.
                com.evtetec.universal.UniversalChunkGuard.isChunkReadyNow(level, cx, cz);
            }
        }
    }

    /** @return #setBlocks that were issued while the touched chunk was still unloaded */
    private static long fillRoom(ServerLevel level, int bx, int bz, BooleanSupplier haveTime) {
        long roomWaits = 0;
        // in straddle mode every 8th room is only filled once all chunks of its footprint are ready
        boolean straddle = straddleUnloaded && (cursorRoom % 8 == 0);
        if (straddle && straddlePreloadTicks > 0) preloadNextStraddle(level, bx, bz);
        if (straddle && !allChunksFull(level, bx, bz)) {
            notReady++;
            // A held-back room is not retried; the cursor has moved on.
            return roomWaits;
        }
        for (int y = 0; y < roomSizeY; y++) {
            for (int z = 0; z < roomSizeZ; z++) {
                for (int x = 0; x < roomSizeX; x++) {
                    // Stops mid-room when the server is out of time, leaving a partly filled room;
                    // counters reflect only blocks actually written.
                    if (!haveTime.getAsBoolean()) return roomWaits;
                    CURSOR.set(bx + x, 70 + y, bz + z);
                    // Result discarded; the read is issued only so each block costs a real lookup
                    // in the benchmark.
                    level.getBlockState(CURSOR); // a real read per block
                    reads++;
                    BlockState state = BLOCKS.next();
                    // Checked before setBlock so the write is counted as a stall only when its
                    // chunk was not loaded at that moment.
                    if (!level.hasChunkAt(CURSOR)) {
                        roomWaits++;
                        waits++;
                    }
                    level.setBlock(CURSOR, state, SET_BLOCK_FLAGS);
                    setBlocks++;
                }
            }
        }
        return roomWaits;
    }

    /** A rotating set of block states used for the fills. */
    private static final class BlockStateSet {
        private final BlockState[] states = new BlockState[] {
                Blocks.WATER.defaultBlockState(),
                Blocks.LAVA.defaultBlockState(),
                Blocks.REDSTONE_WIRE.defaultBlockState(),
                Blocks.OAK_FENCE.defaultBlockState(),
                Blocks.COBBLESTONE_WALL.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState(),
                Blocks.VINE.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(),
                Blocks.TORCH.defaultBlockState(),
                Blocks.OAK_DOOR.defaultBlockState(),
                Blocks.OAK_SAPLING.defaultBlockState(),
                Blocks.SHORT_DRY_GRASS.defaultBlockState(),
                Blocks.STONE.defaultBlockState()
        };
        private int i = 0;

        BlockState next() {
            // Modulo keeps the index in range; i is not reset, so after about 2^31 calls it goes
            // negative and this would throw.
            BlockState s = states[i % states.length];
            i++;
            return s;
        }
    }
}
