/*
 * Turns the rigid pieces and jigsaw junctions of one beardifier into parallel arrays, then fills
 * or checks a density volume one x/z column at a time. For each column, sampleVolume keeps the
 * rigids whose box lies less than REACH blocks away horizontally and the junctions inside the
 * square around their source. It merges their y spans and calls sample only at heights inside that
 * union; every other sample is taken to be +0.0. The static initializer resolves the game's two
 * contribution methods once, and create returns null unless both were found. Candidate lists live
 * in per-thread scratch arrays, so a plan's own fields are only read after construction.
 */
package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Beardifier column filter for 26.3. For each x/z column only the rigids and
 * junctions that can reach it are kept, and only the y span they can influence
 * is sampled; the contributions themselves come from the game's
 * {@code getBeardContribution} and {@code getBuryContribution} through method
 * handles.
 */
public final class Beardifier263 {
    /** The horizontal and vertical reach of a piece's influence. */
    private static final int REACH = 12;

    // Piece kinds, one per TerrainAdjustment.
    private static final byte NONE = 0;
    private static final byte BURY = 1;
    private static final byte THIN = 2;
    private static final byte BOX = 3;
    private static final byte ENCAPSULATE = 4;

    /**
     * Both stay null when the lookup fails; OK then turns false and create never builds a plan, so
     * beard and bury are never reached with a null handle.
     */
    private static final MethodHandle BEARD;
    private static final MethodHandle BURY_FN;

    static {
        MethodHandle beard = null;
        MethodHandle bury = null;
        try {
            // A private lookup lets the handles reach the methods whatever their declared access.
            MethodHandles.Lookup base = MethodHandles.privateLookupIn(
                    Beardifier.class, MethodHandles.lookup());
            // The handle type (int, int, int, int) returning float must match the static types at
            // the invokeExact call in beard exactly, or each call throws WrongMethodTypeException.
            beard = base.findStatic(Beardifier.class, "getBeardContribution",
                    MethodType.methodType(float.class, int.class, int.class, int.class, int.class));
            bury = base.findStatic(Beardifier.class, "getBuryContribution",
                    MethodType.methodType(float.class, float.class, float.class, float.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Methods not found: the filter stays unarmed, the game carries on.
            beard = null;
            bury = null;
        }
        BEARD = beard;
        BURY_FN = bury;
    }

    /**
     * The rigids of one beardifier, in the order of the given list. Samples add
     * their contributions up in this order.
     */
    private final byte[] kind;
    /**
     * Box bounds of rigid n, copied so that sampling does not touch the Rigid records.
     */
    private final int[] minX;
    private final int[] maxX;
    private final int[] minY;
    private final int[] maxY;
    private final int[] minZ;
    private final int[] maxZ;
    private final int[] groundY;
    /**
     * Inclusive y range in which rigid n is evaluated; sample skips heights outside it, and lo >
     * hi marks a piece that never contributes.
     */
    private final int[] yLo;
    private final int[] yHi;

    /**
     * Per junction: source x/z, ground height and the inclusive y range it is evaluated in.
     */
    private final int[] jx;
    private final int[] jz;
    private final int[] jGround;
    private final int[] jyLo;
    private final int[] jyHi;

    private final int rigidCount;
    private final int junctionCount;

    /**
     * Rigid n keeps index n in every array, so candidates are later visited, and their floats
     * summed, in list order.
     */
    private Beardifier263(List<Beardifier.Rigid> pieces, List<JigsawJunction> juncs) {
        int rc = pieces.size();
        rigidCount = rc;
        kind = new byte[rc];
        minX = new int[rc];
        maxX = new int[rc];
        minY = new int[rc];
        maxY = new int[rc];
        minZ = new int[rc];
        maxZ = new int[rc];
        groundY = new int[rc];
        yLo = new int[rc];
        yHi = new int[rc];
        for (int n = 0; n < rc; n++) {
            Beardifier.Rigid r = pieces.get(n);
            BoundingBox box = r.box();
            minX[n] = box.minX();
            maxX[n] = box.maxX();
            minY[n] = box.minY();
            maxY[n] = box.maxY();
            minZ[n] = box.minZ();
            maxZ[n] = box.maxZ();
            // Ground height of the piece: with minY 64 and groundLevelDelta 1 it is 65; BURY, THIN
            // and BOX measure their y distances from it.
            int base = box.minY() + r.groundLevelDelta();
            groundY[n] = base;

            switch (r.terrainAdjustment()) {
                case NONE -> {
                    // An empty span: lo > hi never matches.
                    kind[n] = NONE;
                    // The empty span makes sampleVolume skip the piece and keeps it from widening
                    // the column's span.
                    yLo[n] = Integer.MAX_VALUE;
                    yHi[n] = Integer.MIN_VALUE;
                }
                case BURY -> {
                    kind[n] = BURY;
                    // Inclusive span of 25 heights: with base 65 it covers 53..77.
                    yLo[n] = base - REACH;
                    yHi[n] = base + REACH;
                }
                case BEARD_THIN -> {
                    kind[n] = THIN;
                    yLo[n] = base - REACH;
                    // One height shorter at the top than BURY: base 65 gives 53..76.
                    yHi[n] = base + REACH - 1;
                }
                case BEARD_BOX -> {
                    kind[n] = BOX;
                    // Spans from just above base - REACH to just below maxY + REACH: base 65 and
                    // maxY 80 give 54..91.
                    yLo[n] = base - REACH + 1;
                    yHi[n] = box.maxY() + REACH - 1;
                }
                case ENCAPSULATE -> {
                    kind[n] = ENCAPSULATE;
                    // Measured from the box itself, not from the ground level.
                    yLo[n] = box.minY() - REACH;
                    yHi[n] = box.maxY() + REACH;
                }
                // create catches this and fails open, so an unknown adjustment costs the plan, not
                // the world generation.
                default -> throw new IllegalStateException(
                        "unknown TerrainAdjustment " + r.terrainAdjustment());
            }
        }

        int jc = juncs.size();
        junctionCount = jc;
        jx = new int[jc];
        jz = new int[jc];
        jGround = new int[jc];
        jyLo = new int[jc];
        jyHi = new int[jc];
        for (int n = 0; n < jc; n++) {
            JigsawJunction j = juncs.get(n);
            jx[n] = j.getSourceX();
            jz[n] = j.getSourceZ();
            jGround[n] = j.getSourceGroundY();
            // Same asymmetric span as THIN: ground 70 gives 58..81.
            jyLo[n] = j.getSourceGroundY() - REACH;
            jyHi[n] = j.getSourceGroundY() + REACH - 1;
        }

        // Counted only once the constructor has finished without throwing.
        TerrainOpt.INSTANCES.increment();
        TerrainOpt.RIGIDS.add(rc);
        TerrainOpt.JUNCTIONS.add(jc);
    }

    /**
     * The plan for one beardifier, or null when the method handles are missing,
     * a list is null or both are empty, or building the plan fails.
     */
    public static Beardifier263 create(List<Beardifier.Rigid> pieces, List<JigsawJunction> juncs) {
        // A size sum below 1 means both lists are empty, and nothing could contribute.
        if (!OK || pieces == null || juncs == null || pieces.size() + juncs.size() < 1) {
            return null;
        }
        try {
            Beardifier263 plan = new Beardifier263(pieces, juncs);
            TerrainOpt.announce("Beardifier column filter (26.3)");
            return plan;
        } catch (RuntimeException e) {
            TerrainOpt.failOpen("Beardifier263 plan", e);
            return null;
        }
    }

    /** Both method handles were found. */
    public static final boolean OK = BEARD != null && BURY_FN != null;

    /** Per-thread candidate buffers: 64 rigids and 32 junctions, grown on demand. */
    private static final ThreadLocal<int[][]> CAND_SCRATCH =
            ThreadLocal.withInitial(() -> new int[][]{
                    new int[64], new int[64], new int[64],
                    new int[32], new int[32], new int[32]});

    /**
     * Fills {@code out} with the beardifier values over {@code box}; when
     * {@code compare} is set, writes nothing and instead returns the number of
     * values in {@code out} that differ from the computed ones. Samples outside
     * every candidate's span are expected to be +0.0.
     */
    public int sampleVolume(BoundingBox box, DensityBuffer out, DensityVolume volume, boolean compare) {
        int stepY = volume.stepBlockY();
        int volMinY = volume.minBlockY();

        // Box bounds become volume indices, clamped to the grid: a box starting at x 10, with the
        // volume at x 0 and step 4, starts at index 2; one starting before the volume starts at 0,
        // and the max indices never pass size - 1.
        int minXi = Math.floorDiv(Math.max(0, box.minX() - volume.minBlockX()), volume.stepBlockX());
        int minYi = Math.floorDiv(Math.max(0, box.minY() - volMinY), stepY);
        int minZi = Math.floorDiv(Math.max(0, box.minZ() - volume.minBlockZ()), volume.stepBlockZ());
        int maxXi = Math.min(volume.sizeX() - 1,
                Math.floorDiv(box.maxX() - volume.minBlockX(), volume.stepBlockX()));
        int maxYi = Math.min(volume.sizeY() - 1,
                Math.floorDiv(box.maxY() - volMinY, stepY));
        int maxZi = Math.min(volume.sizeZ() - 1,
                Math.floorDiv(box.maxZ() - volume.minBlockZ(), volume.stepBlockZ()));

        // Slots 0-2 hold rigid candidates (index, dx, dz) and slots 3-5 junction candidates; each
        // array is refilled per column and sized for every piece of the plan, so no column can
        // overflow it.
        int[][] scr = CAND_SCRATCH.get();
        int[] candR = scr[0];
        int[] candRDx = scr[1];
        int[] candRDz = scr[2];
        if (candR.length < rigidCount) {
            // Grown buffers are kept for later calls on this thread.
            candR = new int[rigidCount];
            candRDx = new int[rigidCount];
            candRDz = new int[rigidCount];
            scr[0] = candR;
            scr[1] = candRDx;
            scr[2] = candRDz;
        }
        int[] candJ = scr[3];
        int[] candJDx = scr[4];
        int[] candJDz = scr[5];
        if (candJ.length < junctionCount) {
            candJ = new int[junctionCount];
            candJDx = new int[junctionCount];
            candJDz = new int[junctionCount];
            scr[3] = candJ;
            scr[4] = candJDx;
            scr[5] = candJDz;
        }

        // Raw values of the buffer. Consecutive y samples of a column are walked with index++, so
        // this code relies on y being the innermost dimension of the layout.
        float[] vals = ((DensityBufferAccessor) out).evteTec$values();
        int different = 0;
        long samples = 0;
        for (int z = minZi; z <= maxZi; z++) {
            int blockZ = volume.blockZ(z);
            for (int x = minXi; x <= maxXi; x++) {
                int blockX = volume.blockX(x);

                // Union of the candidates' y spans for this column, starting empty.
                int nr = 0;
                int colLoY = Integer.MAX_VALUE;
                int colHiY = Integer.MIN_VALUE;
                for (int n = 0; n < rigidCount; n++) {
                    int lo = yLo[n];
                    int hi = yHi[n];
                    if (lo > hi) {
                        continue;
                    }
                    // Horizontal distance from the column to the box, 0 inside it: for a box from
                    // x 10 to 20, x 25 gives 5, and x 32 gives 12, which is skipped.
                    int dx = Math.max(0, Math.max(minX[n] - blockX, blockX - maxX[n]));
                    if (dx >= REACH) {
                        continue;
                    }
                    int dz = Math.max(0, Math.max(minZ[n] - blockZ, blockZ - maxZ[n]));
                    if (dz >= REACH) {
                        continue;
                    }
                    candR[nr] = n;
                    candRDx[nr] = dx;
                    candRDz[nr] = dz;
                    nr++;
                    if (lo < colLoY) {
                        colLoY = lo;
                    }
                    if (hi > colHiY) {
                        colHiY = hi;
                    }
                }
                int nj = 0;
                for (int n = 0; n < junctionCount; n++) {
                    // Junctions reach the square -12 <= d < 12 around their source.
                    int rx = blockX - jx[n];
                    // Signed offsets are kept as they are; an offset of -12 passes and +12 is
                    // dropped.
                    if (rx < -REACH || rx >= REACH) {
                        continue;
                    }
                    int rz = blockZ - jz[n];
                    if (rz < -REACH || rz >= REACH) {
                        continue;
                    }
                    candJ[nj] = n;
                    candJDx[nj] = rx;
                    candJDz[nj] = rz;
                    nj++;
                    int lo = jyLo[n];
                    int hi = jyHi[n];
                    if (lo < colLoY) {
                        colLoY = lo;
                    }
                    if (hi > colHiY) {
                        colHiY = hi;
                    }
                }

                if (nr == 0 && nj == 0) {
                    // No candidate reaches this column: every sample is +0.0.
                    if (compare) {
                        // Raw bits are compared, so a stored -0.0 counts as a difference just as
                        // any non-zero value does.
                        int idx = volume.indexUnchecked(x, minYi, z);
                        for (int y = minYi; y <= maxYi; y++) {
                            if (Float.floatToRawIntBits(vals[idx++]) != 0) {
                                different++;
                            }
                        }
                    }
                    // The whole box column is counted, whether evaluated or not.
                    samples += maxYi - minYi + 1;
                    continue;
                }

                // Only the y span covered by some candidate can be non-zero.
                int cMinYi = Math.max(minYi,
                        Math.floorDiv(colLoY - volMinY + stepY - 1, stepY));
                // The low end is rounded up and the high end down so that only sample heights
                // inside the span are kept: with volume minY -64, step 8 and a span of 53..91,
                // indices 15..19 are used, that is heights 56..88.
                int cMaxYi = Math.min(maxYi, Math.floorDiv(colHiY - volMinY, stepY));
                if (cMinYi > cMaxYi) {
                    // The candidates' span misses the box's y range.
                    if (compare) {
                        int idx = volume.indexUnchecked(x, minYi, z);
                        for (int y = minYi; y <= maxYi; y++) {
                            if (Float.floatToRawIntBits(vals[idx++]) != 0) {
                                different++;
                            }
                        }
                    }
                    samples += maxYi - minYi + 1;
                    continue;
                }

                // Samples of the box below the span must hold +0.0.
                if (compare && cMinYi > minYi) {
                    int idx = volume.indexUnchecked(x, minYi, z);
                    for (int y = minYi; y < cMinYi; y++) {
                        if (Float.floatToRawIntBits(vals[idx++]) != 0) {
                            different++;
                        }
                    }
                }

                // After the loop, index points at cMaxYi + 1, where the check above the span
                // carries on.
                int index = volume.indexUnchecked(x, cMinYi, z);
                // The block height of index cMinYi, advanced by stepY along with the index.
                int blockY = volMinY + cMinYi * stepY;
                for (int y = cMinYi; y <= cMaxYi; y++) {
                    float value = sample(candR, candRDx, candRDz, nr,
                            candJ, candJDx, candJDz, nj, blockY);
                    if (compare) {
                        if (Float.floatToRawIntBits(vals[index++]) != Float.floatToRawIntBits(value)) {
                            different++;
                        }
                    } else {
                        vals[index++] = value;
                    }
                    blockY += stepY;
                }

                // Samples of the box above the span must hold +0.0.
                if (compare && cMaxYi < maxYi) {
                    for (int y = cMaxYi + 1; y <= maxYi; y++) {
                        if (Float.floatToRawIntBits(vals[index++]) != 0) {
                            different++;
                        }
                    }
                }
                samples += maxYi - minYi + 1;
            }
        }
        // Counts every sample of the box, including those skipped as zero.
        TerrainOpt.COMPUTES.add(samples);
        return different;
    }

    /**
     * The beardifier value at one height of a column: the candidate rigids, then
     * the candidate junctions, summed into one float in list order.
     */
    private float sample(int[] candR, int[] candRDx, int[] candRDz, int nr,
            int[] candJ, int[] candJDx, int[] candJDz, int nj, int blockY) {
        // Float addition is not associative, so the fixed order (rigids, then junctions, each in
        // list order) decides the exact bits returned.
        float noiseValue = 0.0f;
        for (int c = 0; c < nr; c++) {
            int r = candR[c];
            // The column span is a union, so each candidate is checked against its own span again.
            if (blockY < yLo[r] || blockY > yHi[r]) {
                continue;
            }
            int dx = candRDx[c];
            int dz = candRDz[c];
            int groundY = this.groundY[r];
            int dyToGround = blockY - groundY;
            switch (kind[r]) {
                // Height distance is halved and the result is not scaled, unlike the other kinds.
                case BURY -> noiseValue += bury(dx, dyToGround / 2.0f, dz);
                case THIN -> noiseValue += beard(dx, dyToGround, dz, dyToGround) * 0.8f;
                case BOX -> {
                    // Zero from the ground up to maxY: with ground 65 and maxY 80, height 70 gives
                    // 0 and 85 gives 5.
                    int dy = Math.max(0, Math.max(groundY - blockY, blockY - maxY[r]));
                    noiseValue += beard(dx, dy, dz, dyToGround) * 0.8f;
                }
                case ENCAPSULATE -> {
                    int dy = Math.max(0, Math.max(minY[r] - blockY, blockY - maxY[r]));
                    // All three distances are halved, measured from the box's own y bounds.
                    noiseValue += bury(dx / 2.0f, dy / 2.0f, dz / 2.0f) * 0.8f;
                }
                default -> {
                } // NONE
            }
        }
        for (int c = 0; c < nj; c++) {
            int q = candJ[c];
            if (blockY < jyLo[q] || blockY > jyHi[q]) {
                continue;
            }
            int dy = blockY - jGround[q];
            // Junctions use their signed offsets and weigh half as much as a beard piece (0.4
            // against 0.8).
            noiseValue += beard(candJDx[c], dy, candJDz[c], dy) * 0.4f;
        }
        return noiseValue;
    }

    private static float beard(int dx, int dy, int dz, int yToGround) {
        try {
            // The (float) cast and int arguments give the exact call type the handle expects;
            // widening any of them would fail at call time.
            return (float) BEARD.invokeExact(dx, dy, dz, yToGround);
        } catch (Throwable t) {
            // Rethrows what the game's method threw unchanged, without wrapping it in a checked
            // exception.
            throw sneaky(t);
        }
    }

    private static float bury(float dx, float dy, float dz) {
        try {
            return (float) BURY_FN.invokeExact(dx, dy, dz);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates; the
        // RuntimeException return type lets callers write throw sneaky(t).
        throw (T) t;
    }

    /** Logs an informational message. */
    static void log(String s) {
        EvteTecOptimization.LOGGER.info(s);
    }
}
