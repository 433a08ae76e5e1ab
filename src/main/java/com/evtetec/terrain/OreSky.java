package com.evtetec.terrain;

import com.evtetec.opt.OreSkyScan;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Counts ore veins by the {@link OreSkyScan} verdict over their footprint in the worldgen region:
 * 1 when no column reaches, 2 when a column reaches, 0 when left to the game.
 *
 * <p>In verify mode the verdict is only recorded, and compared with whether {@code doPlace} was
 * reached once the vein attempt returns.
 */
public final class OreSky {
    private static final String P = "structure_omg_optimization.terrain.";
    public static final boolean ENABLED = Boolean.getBoolean(P + "ore_sky");
    /// Referee mode: record the verdict and compare it later instead of acting on it.
    public static final boolean VERIFY = Boolean.getBoolean(P + "ore_sky.verify");
    /// Planted error: together with VERIFY, shifts the scanned height by one block.
    public static final boolean PLANT = Boolean.getBoolean(P + "ore_sky.plant");

    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder SKY = new LongAdder();
    public static final LongAdder REACHES = new LongAdder();
    public static final LongAdder LEFT = new LongAdder();
    public static final LongAdder FAILED = new LongAdder();
    public static final LongAdder COMPARED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /// The last verdict on this thread (-1 when none) and whether doPlace was reached since.
    private static final ThreadLocal<int[]> STATE = ThreadLocal.withInitial(() -> new int[] {-1, 0});

    private static final OreSkyScan.Source<WorldGenRegion, ChunkAccess> SOURCE =
            new OreSkyScan.Source<>() {
                // Both footprint corners must lie inside the region's write zone.
                @Override
                public boolean inZone(WorldGenRegion level, int minX, int minZ, int maxX, int maxZ) {
                    // Only the x/z corners are checked; y 0 is an arbitrary height for the zone
                    // test.
                    return level.isWithinWriteZone(new BlockPos(minX, 0, minZ))
                            && level.isWithinWriteZone(new BlockPos(maxX, 0, maxZ));
                }

                @Override
                public ChunkAccess chunk(WorldGenRegion level, int cx, int cz) {
                    return level.getChunk(cx, cz);
                }

                // First block above the OCEAN_FLOOR_WG heightmap.
                @Override
                public int firstFree(ChunkAccess chunk, int x, int z) {
                    // For example, a heightmap value of 63 gives a first free y of 64.
                    return chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) + 1;
                }
            };

    private OreSky() {
    }

    /// The scan's raw verdict for the vein's footprint: 1 no column reaches, 2 a column reaches,
    /// 0 when the level is not a worldgen region or the scan leaves it to the game.
    public static int verdict(final WorldGenLevel level, final BlockPos origin, final int size) {
        // The class must match exactly, so subclasses and other WorldGenLevels are left to the
        // game.
        if (level == null || level.getClass() != WorldGenRegion.class) return 0;
        final int half = OreSkyScan.half(size);
        // For origin y 40 with lift L, the floor is 38 - L; the plant mode raises it by one.
        int floor = origin.getY() - 2 - OreSkyScan.lift(size);
        if (PLANT && VERIFY) floor++;
        // The footprint is a square of side 2*half, starting half blocks before the origin on x
        // and z.
        return OreSkyScan.scan(SOURCE, (WorldGenRegion) level,
                origin.getX() - half, floor, origin.getZ() - half, 2 * half);
    }

    /// True when the vein can be skipped (no column reaches); counts every verdict. Any error
    /// counts as failed and leaves the vein to the game.
    public static boolean sky(final WorldGenLevel level, final BlockPos origin, final int size) {
        try {
            final int v = verdict(level, origin, size);
            // CALLS counts only after the verdict succeeds. A throw counts under FAILED instead.
            CALLS.increment();
            if (VERIFY) {
                // Record for onReturn's comparison and don't act here.
                final int[] s = STATE.get();
                // s[1] is reset so only a doPlace after this verdict counts as placed.
                s[0] = v;
                s[1] = 0;
                return false;
            }
            if (v == 1) {
                SKY.increment();
                return true;
            }
            (v == 2 ? REACHES : LEFT).increment();
            return false;
        } catch (final Throwable t) {
            FAILED.increment();
            return false;
        }
    }

    /// doPlace was reached on this thread.
    public static void onDoPlace() {
        STATE.get()[1] = 1;
    }

    /// The vein attempt is over: compare the recorded verdict with whether doPlace was reached,
    /// and clear it.
    public static void onReturn() {
        final int[] s = STATE.get();
        final int v = s[0];
        // The verdict is cleared before comparing, so it is never compared twice.
        s[0] = -1;
        if (v == 1 || v == 2) {
            COMPARED.increment();
            (v == 1 ? SKY : REACHES).increment();
            final boolean placed = s[1] == 1;
            // This parses as (v == 1) == placed. It counts a mismatch when "no column reaches" was
            // followed by a placement, or "reaches" by none.
            if (v == 1 == placed) MISMATCHES.increment();
        } else if (v == 0) {
            LEFT.increment();
        }
    }

    /// One-line summary of the counters.
    public static String report() {
        final long calls = CALLS.sum();
        final long sky = SKY.sum();
        // The percentage uses integer division: 7 of 30 calls shows 23 %.
        final String span = "[Structure OMG ore sky] veins " + calls
                + ": no column reaches " + sky + " (" + (calls == 0 ? 0 : 100 * sky / calls) + " %)"
                + ", a column reaches " + REACHES.sum()
                + ", left to the game " + LEFT.sum()
                + ", errors " + FAILED.sum();
        return VERIFY
                ? span + "; referee: " + COMPARED.sum() + " compared, " + MISMATCHES.sum() + " differences"
                + (PLANT ? " (planted error ON, differences expected)" : "")
                : span;
    }
}
