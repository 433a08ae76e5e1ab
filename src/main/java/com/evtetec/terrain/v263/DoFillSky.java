package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * Skips the open-sky layers of {@code NoiseBasedChunkGenerator.doFill} on 26.3.
 *
 * <p>After {@link SkyTruncation} has filled a whole-chunk volume, {@link #consider} checks that
 * every layer from the cut up holds sky density and that the aquifer answers air there with no
 * fluid update, and then arms the skip for this thread. {@link #limit} hands doFill the shorter
 * height for that same volume only, so the layers above are never walked and stay the air of the
 * new chunk. {@link #disarm} runs before each fill, so no decision outlives its fill.
 */
public final class DoFillSky {
    /** Fills whose upper layers doFill was allowed to skip. */
    public static final AtomicLong ARMED = new AtomicLong();
    /** Verify-mode fills where a skipped voxel would not have been air. */
    public static final AtomicLong MISMATCHES = new AtomicLong();
    /** Whole-chunk fills the census saw, and their open-sky layers at the top. */
    public static final AtomicLong CENSUS_FILLS = new AtomicLong();
    public static final AtomicLong CENSUS_SKY_LAYERS = new AtomicLong();

    /** The armed decision of this thread's current fill: the volume and the layers to walk. */
    private record Armed(DensityVolume volume, int keptY) {
    }

    /**
     * Per thread, so a decision armed by one fill is never read by a fill on another thread.
     */
    private static final ThreadLocal<Armed> ARMED_FILL = new ThreadLocal<>();

    private DoFillSky() {
    }

    /** The height doFill walks: the kept layers for the armed volume, the full size otherwise. */
    public static int limit(DensityVolume volume, int sizeY) {
        Armed armed = ARMED_FILL.get();
        // The armed height applies only when doFill asks for the armed volume at its full size.
        // Any other volume or size walks everything.
        if (armed == null || sizeY != volume.sizeY() || !armed.volume().equals(volume)) return sizeY;
        return armed.keptY();
    }

    public static void disarm() {
        // Clears the thread's decision, so a stale one cannot shorten a later fill.
        ARMED_FILL.remove();
    }

    /** Counts the layers at the top of the volume in which no column holds solid density. */
    public static void census(DensityBuffer out, DensityVolume volume) {
        CENSUS_FILLS.incrementAndGet();
        // For example, sizeY 384 with the first sky layer at 300 adds 84.
        CENSUS_SKY_LAYERS.addAndGet(volume.sizeY() - firstSkyLayer(out, volume, 0));
    }

    /**
     * Arms the skip when the layers from {@code max(cut, skipAboveY + 1)} up hold no solid
     * density, from the lowest layer at which the aquifer answers air without a fluid update in
     * every column: above the aquifer's sampled range its answer is the global fluid, which only
     * lies below a level, so air there means air above. In verify mode every skipped voxel is
     * asked, and any other answer counts as a mismatch and leaves the fill unarmed.
     */
    public static void consider(Aquifer aquifer, int skipAboveY, DensityBuffer out, DensityVolume volume,
                                int cut, boolean verify) {
        // Layers stand for single blocks only with a unit Y step. Without an aquifer nothing is
        // armed.
        if (aquifer == null || volume.stepBlockY() != 1) return;
        // A layer index relative to the volume's bottom. For example, cut 128, skipAboveY 100 and
        // minBlockY -64 give 128 - (-64) = 192.
        int from = Math.max(cut, skipAboveY + 1) - volume.minBlockY();
        int sizeY = volume.sizeY();
        int columns = volume.sizeX() * volume.sizeZ();
        // from must lie strictly inside the volume. A result above from means some column holds
        // positive density at or above it.
        if (from <= 0 || from >= sizeY || firstSkyLayer(out, volume, from) > from) return;
        // from only moves up, so it ends at or above every column's first air layer from the
        // start. A later column begins where the previous one stopped.
        for (int column = 0; column < columns; column++) {
            while (from < sizeY && !air(aquifer, out, volume, column, from)) from++;
        }
        // No layer is left to skip in at least one column, so nothing is armed.
        if (from >= sizeY) return;
        for (int column = 0; verify && column < columns; column++) {
            for (int y = from; y < sizeY; y++) {
                if (!air(aquifer, out, volume, column, y)) {
                    MISMATCHES.incrementAndGet();
                    EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG doFill sky skip] {} {} {} is not open sky; this fill runs in full",
                        volume.blockX(column % volume.sizeX()), volume.blockY(y), volume.blockZ(column / volume.sizeX()));
                    return;
                }
            }
        }
        // The volume is kept so that limit applies to this fill's volume alone.
        ARMED_FILL.set(new Armed(volume, from));
        ARMED.incrementAndGet();
    }

    private static boolean air(Aquifer aquifer, DensityBuffer out, DensityVolume volume, int column, int y) {
        BlockState state = aquifer.computeSubstance(volume.blockX(column % volume.sizeX()), volume.blockY(y),
                volume.blockZ(column / volume.sizeX()), out.get(column * volume.sizeY() + y));
        // A null substance does not count as air.
        return state != null && state.isAir() && !aquifer.shouldScheduleFluidUpdate();
    }

    /** The lowest layer at or above {@code from} from which up no column holds a positive density. */
    private static int firstSkyLayer(DensityBuffer out, DensityVolume volume, int from) {
        int sizeY = volume.sizeY();
        int lowest = from;
        for (int column = 0; column < volume.sizeX() * volume.sizeZ(); column++) {
            // Each column scans down only to the current lowest. A hit below it could not raise
            // the result, so the scan can stop there.
            for (int y = sizeY - 1; y >= lowest; y--) {
                if (out.get(column * sizeY + y) > 0.0f) {
                    lowest = y + 1;
                    break;
                }
            }
        }
        return lowest;
    }
}
