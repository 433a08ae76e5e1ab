package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * Census of chunk-shaped density fills: how much of each volume lies above the highest solid voxel
 * (density above zero), per chunk and per column, with a histogram of chunk tops and the mean fill
 * time, logged at fixed fill counts.
 */
public final class DensityCensus {
    private static final AtomicLong FILLS = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();
    /** Summed per mille of each volume above the chunk's highest solid voxel. */
    private static final AtomicLong SKY_ABOVE_CHUNK_TOP_PER_MILLE = new AtomicLong();
    /** Summed per mille of each volume above each column's own highest solid voxel. */
    private static final AtomicLong SKY_ABOVE_COLUMN_TOP_PER_MILLE = new AtomicLong();
    /** Summed per mille of each volume more than 16 voxels above the chunk's highest solid voxel. */
    private static final AtomicLong SKY_ABOVE_TOP_PLUS_16_PER_MILLE = new AtomicLong();
    private static final AtomicLong NO_SOLID = new AtomicLong();
    /** Chunk top histogram over y, 32-block bins starting at the volume's minimum block y. */
    private static final AtomicLongArray TOP_BINS = new AtomicLongArray(16);
    /** Volume height classes: 0 = sizeY 300-339, 1 = 340-379, 2 = 380-419, 3 = 420 and up. */
    private static final AtomicLongArray SIZE_Y = new AtomicLongArray(4);

    private DensityCensus() {
    }

    /** A 16x16 volume at one-block steps, at least 300 voxels high. */
    public static boolean chunkShaped(DensityVolume volume) {
        return volume.sizeX() == 16 && volume.sizeZ() == 16
            && volume.stepBlockX() == 1 && volume.stepBlockY() == 1 && volume.stepBlockZ() == 1
            && volume.sizeY() >= 300;
    }

    public static void record(DensityBuffer out, DensityVolume volume, long nanos) {
        int sx = volume.sizeX();
        int sy = volume.sizeY();
        int sz = volume.sizeZ();
        int chunkTop = -1;
        long columnSkySum = 0;
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                // Column (x, z) holds sy consecutive y values, so z stride is sx * sy.
                int base = (x + z * sx) * sy;
                int top = -1;
                // Scans down from the top; the first value above zero is the column's highest
                // solid voxel.
                for (int idx = sy - 1; idx >= 0; idx--) {
                    if (out.get(base + idx) > 0.0f) {
                        top = idx;
                        break;
                    }
                }
                // A column with no solid voxel has top -1 and counts all sy voxels as sky.
                columnSkySum += sy - 1 - top;
                if (top > chunkTop) {
                    chunkTop = top;
                }
            }
        }
        long n = FILLS.incrementAndGet();
        NANOS.addAndGet(nanos);
        // Example: sy 384 gives (384 - 300) / 40 = 2, the 380-419 class; chunkShaped ensures sy is
        // at least 300.
        SIZE_Y.incrementAndGet(Math.min(3, Math.max(0, (sy - 300) / 40)));
        if (chunkTop < 0) {
            NO_SOLID.incrementAndGet();
        }
        // Integer division truncates each fill's share; with no solid voxel chunkTop is -1 and the
        // share is the full 1000.
        SKY_ABOVE_CHUNK_TOP_PER_MILLE.addAndGet(1000L * (sy - 1 - chunkTop) / sy);
        SKY_ABOVE_TOP_PLUS_16_PER_MILLE.addAndGet(1000L * Math.max(0, sy - 1 - (chunkTop + 16)) / sy);
        SKY_ABOVE_COLUMN_TOP_PER_MILLE.addAndGet(1000L * columnSkySum / ((long) sx * sz * sy));
        // The bin is by index within the volume, not block y; report adds minY back. A top of -1
        // gives 0 by truncation, so empty fills land in the lowest bin too.
        TOP_BINS.incrementAndGet(Math.min(15, Math.max(0, chunkTop / 32)));
        // Logs at 100, 300, 600, 900, then every 2000 fills; sy and minY come from the current
        // fill only.
        if (n == 100 || n == 300 || n == 600 || n == 900 || n % 2000 == 0) {
            report(n, sy, volume.minBlockY());
        }
    }

    private static void report(long n, int sy, int minY) {
        StringBuilder bins = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (TOP_BINS.get(i) > 0) {
                bins.append(minY + i * 32).append("..").append(minY + i * 32 + 31)
                    .append(':').append(TOP_BINS.get(i)).append(' ');
            }
        }
        EvteTecOptimization.LOGGER.info(
            "[Structure OMG density census] {} chunk-shaped density fills (sizeY about {}): above the chunk's "
                + "highest solid voxel {} % of the volume, above it plus 16 blocks {} %, above each column's own "
                + "highest solid voxel {} %; no solid voxel at all in {} fills; chunk top histogram (y range:count) "
                + "{}; mean time of a fill {} ms",
            n, sy,
            String.format("%.1f", SKY_ABOVE_CHUNK_TOP_PER_MILLE.get() / 10.0 / n),
            String.format("%.1f", SKY_ABOVE_TOP_PLUS_16_PER_MILLE.get() / 10.0 / n),
            String.format("%.1f", SKY_ABOVE_COLUMN_TOP_PER_MILLE.get() / 10.0 / n),
            NO_SOLID.get(), bins.toString().trim(), String.format("%.2f", NANOS.get() / 1e6 / n));
    }
}
