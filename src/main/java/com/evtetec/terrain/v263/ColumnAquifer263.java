package com.evtetec.terrain.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.mixin.v263.AquiferSkipAccess;
import com.evtetec.terrain.mixin.v263.NoiseBasedAquifer263Access;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public final class ColumnAquifer263 implements Aquifer, AquiferSkipAccess {
    /**
     * Shared by every instance; switchOff sets it and nothing clears it, so from then on calls go
     * to the wrapped aquifer.
     */
    private static volatile boolean off = false;

    /**
     * Since sim = 1 - gap/25, sim >= -0.76 holds exactly when the squared-distance gap is at most
     * 44.
     */
    private static final double FLOWING_UPDATE_SIMULARITY = -0.76;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();
    private static final long CHECK_FIRST = RefereeDiet.first(40L, 12L);
    /**
     * Used as a bit mask in wrap, so it selects every CHECK_EVERY-th construction only when it is
     * a power of two.
     */
    private static final long CHECK_EVERY = RefereeDiet.every(256L, 1024L);

    /**
     * These alias the counters in SurfaceMacroTileCache263, so both classes add to the same
     * totals.
     */
    public static final LongAdder WRAPPED = SurfaceMacroTileCache263.COL_WRAPPED;
    public static final LongAdder SAFE_RUN_HITS = SurfaceMacroTileCache263.COL_SAFE_RUN_HITS;
    public static final LongAdder BAND_REUSE_HITS = SurfaceMacroTileCache263.COL_BAND_REUSE_HITS;
    public static final LongAdder BAND_INITS = SurfaceMacroTileCache263.COL_BAND_INITS;
    public static final LongAdder CHECKED_CHUNKS = SurfaceMacroTileCache263.COL_CHECKED_CHUNKS;
    public static final LongAdder MISMATCHES = SurfaceMacroTileCache263.COL_MISMATCHES;

    /**
     * Counts successful wraps across all threads and drives which constructions get a referee.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    public static boolean active() {
        return SurfaceMacroTileCache263.ENABLED && !off;
    }

    public static void switchOff(String why) {
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG aquifer_column_263] switched OFF for this run: {}", why);
        }
    }

    /**
     * Returns base unchanged when disabled, null, not accessor-backed or not that exact class.
     * Otherwise it always builds the fast aquifer, and adds a reference built by original.call
     * when checking is due. Any throwable turns the feature off for the run and yields base.
     */
    public static Aquifer wrap(Aquifer base, Aquifer.Config config, DensitySamplerSet samplers,
                               PositionalRandomFactory random, DensityVolume volume,
                               Aquifer.FluidPicker picker,
                               Operation<Aquifer> original) {
        if (!active() || base == null || !(base instanceof NoiseBasedAquifer263Access acc)) return base;
        // Comparing the exact class name rejects subclasses, whose behaviour the fast path does
        // not copy.
        if (!"net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer".equals(base.getClass().getName())) {
            return base;
        }
        try {
            ColumnAquifer263 fast = new ColumnAquifer263(base, acc);
            WRAPPED.increment();
            long n = SEQ.incrementAndGet();
            // If CHECK_EVERY were 256, n = 512 gives 512 & 255 = 0 and is checked, while n = 513
            // returns the fast instance alone; VERIFY or PLANT checks every construction.
            if (!SurfaceMacroTileCache263.VERIFY && !SurfaceMacroTileCache263.PLANT
                    && n > CHECK_FIRST && (n & (CHECK_EVERY - 1)) != 0) {
                return fast;
            }
            Aquifer ref = original.call(config, samplers, random, volume, picker);
            CHECKED_CHUNKS.increment();
            return new ColumnAquiferReferee263(fast, ref);
        } catch (Throwable t) {
            switchOff("wrap threw " + t);
            return base;
        }
    }

    private final Aquifer delegate;
    private final NoiseBasedAquifer263Access acc;
    /**
     * Long.MAX_VALUE marks a cell whose position is not yet filled; initBand fills entries lazily.
     */
    private final long[] locCache;
    private final Aquifer.FluidPicker picker;
    /**
     * May be null, in which case the picker is asked per position instead.
     */
    private final TwoBandFluid263 twoBand;
    private final int skipSamplingAboveY;
    private final int minGridX, minGridY, minGridZ;
    private final int gridSizeX, gridSizeZ;
    private final PositionalRandomFactory randomFactory;
    private final DensitySampler.Bound barrierNoise;
    /**
     * Key of the cached band; the MIN_VALUE sentinels force initBand on the first call.
     */
    private int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
    private int curGx = Integer.MIN_VALUE, curGy = Integer.MIN_VALUE, curGz = Integer.MIN_VALUE;
    /**
     * Twelve neighbour cells (2 in x, 3 in y, 2 in z): cache index, squared horizontal distance to
     * the column, and cell y.
     */
    private final int[] bIdx = new int[12];
    private final int[] bDx2Dz2 = new int[12];
    private final int[] bCy = new int[12];
    /**
     * Empty while Lo > Hi; initBand resets it whenever the column or cell changes.
     */
    private int safeYLo = Integer.MAX_VALUE, safeYHi = Integer.MIN_VALUE;
    private Aquifer.FluidStatus safeStatus;
    private boolean shouldSchedule;
    private long localSafeHits, localBandHits;

    ColumnAquifer263(Aquifer delegate, NoiseBasedAquifer263Access acc) {
        this.delegate = delegate;
        this.acc = acc;
        this.locCache = acc.evteTec$aquiferLocationCache();
        this.picker = acc.evteTec$globalFluidPicker();
        this.twoBand = TwoBandFluid263.of(picker);
        this.skipSamplingAboveY = acc.evteTec$skipSamplingAboveY();
        this.minGridX = acc.evteTec$minGridX();
        this.minGridY = acc.evteTec$minGridY();
        this.minGridZ = acc.evteTec$minGridZ();
        this.gridSizeX = acc.evteTec$gridSizeX();
        this.gridSizeZ = acc.evteTec$gridSizeZ();
        this.randomFactory = acc.evteTec$positionalRandomFactory();
        this.barrierNoise = acc.evteTec$barrierNoise();
    }

    @Override
    public int evteTec$skipSamplingAboveY() {
        return skipSamplingAboveY;
    }

    @Override
    public Aquifer.FluidPicker evteTec$globalFluidPicker() {
        return picker;
    }

    @Override
    public boolean shouldScheduleFluidUpdate() {
        // The fast flag is only meaningful after computeSubstanceFast ran, so the delegate answers
        // once off is set.
        return off ? delegate.shouldScheduleFluidUpdate() : shouldSchedule;
    }

    @Override
    public BlockState computeSubstance(int x, int y, int z, double density) {
        return computeSubstanceFast(x, y, z, density);
    }

    public BlockState computeSubstanceFast(int x, int y, int z, double density) {
        if (off) {
            return delegate.computeSubstance(x, y, z, density);
        }
        if (density > 0.0) {
            shouldSchedule = false;
            return null;
        }
        TwoBandFluid263 tb = twoBand;
        if (y > skipSamplingAboveY) {
            shouldSchedule = false;
            return tb != null ? tb.at(y) : picker.computeFluid(x, y, z).at(y);
        }
        // Inside a proven range the same nearest cell wins by at least 45, so its status alone
        // decides. Hits are batched per instance and published 1024 at a time to keep LongAdder
        // contention low.
        if (x == lastX && z == lastZ && y >= safeYLo && y <= safeYHi) {
            shouldSchedule = false;
            if (((++localSafeHits) & 1023) == 0) SAFE_RUN_HITS.add(1024);
            return SharedConstants.DEBUG_DISABLE_FLUID_GENERATION ? AIR : safeStatus.at(y);
        }
        boolean isLava = tb != null
                ? tb.isLavaAt(y)
                : picker.computeFluid(x, y, z).at(y).is(Blocks.LAVA);
        if (isLava) {
            shouldSchedule = false;
            return SharedConstants.DEBUG_DISABLE_FLUID_GENERATION ? AIR : LAVA;
        }

        // Cells are 16 wide with a 5-block offset and 12 tall with a 1-block offset: x = 20 gives
        // (15)>>4 = 0 and x = 21 gives 1; y = -1 gives cell 0 and y = -2 gives cell -1.
        int gx = (x - 5) >> 4;
        int gy = Math.floorDiv(y + 1, 12);
        int gz = (z - 5) >> 4;
        if (x != lastX || z != lastZ || gx != curGx || gy != curGy || gz != curGz) {
            initBand(x, z, gx, gy, gz);
        } else {
            if (((++localBandHits) & 1023) == 0) BAND_REUSE_HITS.add(1024);
        }

        // Inserts each of the twelve squared distances into a sorted top four; because of >=, an
        // equal later distance pushes the earlier one down. k1 keeps the slot of the nearest cell
        // for proveSafeRun.
        int dist1 = Integer.MAX_VALUE, dist2 = Integer.MAX_VALUE, dist3 = Integer.MAX_VALUE, dist4 = Integer.MAX_VALUE;
        int idx1 = 0, idx2 = 0, idx3 = 0, idx4 = 0;
        int k1 = 0;
        final int[] idxArr = bIdx, d2xzArr = bDx2Dz2, cyArr = bCy;
        for (int k = 0; k < 12; ++k) {
            int dy = cyArr[k] - y;
            int d2 = d2xzArr[k] + dy * dy;
            int id = idxArr[k];
            if (dist1 >= d2) {
                idx4 = idx3; idx3 = idx2; idx2 = idx1; idx1 = id;
                dist4 = dist3; dist3 = dist2; dist2 = dist1; dist1 = d2;
                k1 = k;
            } else if (dist2 >= d2) {
                idx4 = idx3; idx3 = idx2; idx2 = id;
                dist4 = dist3; dist3 = dist2; dist2 = d2;
            } else if (dist3 >= d2) {
                idx4 = idx3; idx3 = id;
                dist4 = dist3; dist3 = d2;
            } else if (dist4 >= d2) {
                idx4 = id; dist4 = d2;
            }
        }

        Aquifer.FluidStatus s1 = acc.evteTec$getAquiferStatus(idx1);
        int diff12 = dist2 - dist1;
        // With dist1 = 10 and dist2 = 30 the gap is 20 and sim12 = 0.2; at a gap of 25 or more
        // sim12 <= 0 and the nearest aquifer decides alone.
        double sim12 = 1.0 - diff12 / 25.0;
        BlockState rawState = s1.at(y);
        BlockState outState = SharedConstants.DEBUG_DISABLE_FLUID_GENERATION ? AIR : rawState;

        if (sim12 <= 0.0) {
            // A gap of 45 or more means sim12 < -0.76, so no update is needed, and the proof of a
            // range below can run. Below 45 the flag depends only on whether the two nearest
            // statuses differ.
            if (diff12 >= 45) {
                shouldSchedule = false;
                proveSafeRun(y, gy, k1, dist1, s1, tb);
            } else {
                Aquifer.FluidStatus s2 = acc.evteTec$getAquiferStatus(idx2);
                shouldSchedule = !s1.equals(s2);
            }
            return outState;
        }
        // Water directly above lava is kept but always flagged for an update.
        if (rawState.is(Blocks.WATER)) {
            boolean belowLava = tb != null
                    ? tb.isLavaAt(y - 1)
                    : picker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA);
            if (belowLava) {
                shouldSchedule = true;
                return outState;
            }
        }
        // Barrier noise is sampled lazily, only once a pressure term actually needs it
        double barrier = Double.NaN;
        // calcPressure returns NaN only when the barrier term is needed and not yet sampled; the
        // sampled value is kept in barrier and reused by the later pairs.
        Aquifer.FluidStatus s2 = acc.evteTec$getAquiferStatus(idx2);
        double p12 = calcPressure(x, y, z, s1, s2, barrier);
        if (Double.isNaN(p12)) {
            barrier = barrierNoise.sampleValue(x, y, z);
            p12 = calcPressureWithBarrier(y, s1, s2, barrier);
        }
        // Any positive pressure sum turns the position solid and returns before weaker pairs are
        // tried.
        if (density + sim12 * p12 > 0.0) {
            shouldSchedule = false;
            return null;
        }
        Aquifer.FluidStatus s3 = acc.evteTec$getAquiferStatus(idx3);
        // The 1-3 and 2-3 terms are further scaled by sim12, so they fade together with the first
        // pair.
        double sim13 = 1.0 - (dist3 - dist1) / 25.0;
        if (sim13 > 0.0) {
            double p13 = calcPressure(x, y, z, s1, s3, barrier);
            if (Double.isNaN(p13)) {
                barrier = barrierNoise.sampleValue(x, y, z);
                p13 = calcPressureWithBarrier(y, s1, s3, barrier);
            }
            if (density + sim12 * sim13 * p13 > 0.0) {
                shouldSchedule = false;
                return null;
            }
        }
        double sim23 = 1.0 - (dist3 - dist2) / 25.0;
        if (sim23 > 0.0) {
            double p23 = calcPressure(x, y, z, s2, s3, barrier);
            if (Double.isNaN(p23)) {
                barrier = barrierNoise.sampleValue(x, y, z);
                p23 = calcPressureWithBarrier(y, s2, s3, barrier);
            }
            if (density + sim12 * sim23 * p23 > 0.0) {
                shouldSchedule = false;
                return null;
            }
        }
        // final scheduling checks
        boolean diff12Eq = !s1.equals(s2);
        boolean diff23Eq = sim23 >= FLOWING_UPDATE_SIMULARITY && !s2.equals(s3);
        boolean diff13Eq = sim13 >= FLOWING_UPDATE_SIMULARITY && !s1.equals(s3);
        if (diff12Eq || diff23Eq || diff13Eq) {
            shouldSchedule = true;
        } else {
            // The fourth cell is considered only when the first three agree.
            double sim14 = 1.0 - (dist4 - dist1) / 25.0;
            shouldSchedule = sim13 >= FLOWING_UPDATE_SIMULARITY
                    && sim14 >= FLOWING_UPDATE_SIMULARITY
                    && !s1.equals(acc.evteTec$getAquiferStatus(idx4));
        }
        return outState;
    }

    /**
     * Fills the 2x3x2 neighbour block gx..gx+1, gy-1..gy+1, gz..gz+1, which must lie inside the
     * grid the cache covers.
     */
    private void initBand(int x, int z, int gx, int gy, int gz) {
        lastX = x;
        lastZ = z;
        curGx = gx;
        curGy = gy;
        curGz = gz;
        safeYLo = Integer.MAX_VALUE;
        safeYHi = Integer.MIN_VALUE;
        BAND_INITS.increment();
        final int minGx = minGridX, minGy = minGridY, minGz = minGridZ;
        final int gsx = gridSizeX, gsz = gridSizeZ;
        final long[] loc = locCache;
        final PositionalRandomFactory rngFactory = randomFactory;
        final int[] idxArr = bIdx, d2xzArr = bDx2Dz2, cyArr = bCy;
        int k = 0;
        for (int ox = 0; ox <= 1; ++ox) {
            int nx = gx + ox;
            int rx = nx - minGx;
            for (int oy = -1; oy <= 1; ++oy) {
                int ny = gy + oy;
                int ry = ny - minGy;
                int rowBase = ry * gsz;
                for (int oz = 0; oz <= 1; ++oz) {
                    int nz = gz + oz;
                    int rz = nz - minGz;
                    // Row-major flattening: rx = 1, ry = 2, rz = 3 with gsz = 4 and gsx = 5 gives
                    // (2*4+3)*5+1 = 56.
                    int index = (rowBase + rz) * gsx + rx;
                    long pos = loc[index];
                    if (pos == Long.MAX_VALUE) {
                        // The random source is keyed by cell coordinates, so a cell gets the same
                        // position whichever call fills it first. Offsets are 0 to 9 in x and z
                        // and 0 to 8 in y.
                        RandomSource rng = rngFactory.at(nx, ny, nz);
                        pos = BlockPos.asLong((nx << 4) + rng.nextInt(10),
                                ny * 12 + rng.nextInt(9),
                                (nz << 4) + rng.nextInt(10));
                        loc[index] = pos;
                    }
                    int dx = BlockPos.getX(pos) - x;
                    int dz = BlockPos.getZ(pos) - z;
                    idxArr[k] = index;
                    d2xzArr[k] = dx * dx + dz * dz;
                    cyArr[k] = BlockPos.getY(pos);
                    k++;
                }
            }
        }
    }

    /**
     * Moving down by t changes each squared distance by 2t(y - cy) + t*t. The gap between
     * candidate j and the nearest cell therefore changes by 2t(cyJ - cy1). Only lower candidates
     * can close the gap, and t may grow until that gap would fall below 45.
     */
    private void proveSafeRun(int y, int gy, int k1, int dist1, Aquifer.FluidStatus s1,
                              TwoBandFluid263 tb) {
        if (tb == null || tb.globalIsLava) {
            return;
        }
        // floorDiv(y+1,12) == gy holds down to y = 12*gy - 1. That floor and the lava cut bound
        // the range, because the proven check runs before the lava test.
        int bandFloorY = gy * 12 - 1;
        int minSafe = Math.max(bandFloorY, tb.lavaCut);
        // In PLANT mode a fixed 64-block range below y is stored without the distance proof.
        if (SurfaceMacroTileCache263.PLANT) {
            safeYLo = y - 64;
            safeYHi = y;
            safeStatus = s1;
            return;
        }
        int maxDelta = y - minSafe;
        if (maxDelta <= 0) {
            return;
        }
        int cy1 = bCy[k1];
        final int[] d2xzArr = bDx2Dz2, cyArr = bCy;
        for (int k = 0; k < 12; ++k) {
            if (k == k1) {
                continue;
            }
            int cyJ = cyArr[k];
            if (cyJ >= cy1) {
                continue;
            }
            int dyJ = cyJ - y;
            int dJ = d2xzArr[k] + dyJ * dyJ;
            // The numerator is never negative because dJ >= dist2 >= dist1 + 45. For example dJ -
            // dist1 = 75 with cy1 - cyJ = 5 gives (75-45)/10 = 3 blocks.
            int step = (dJ - dist1 - 45) / (2 * (cy1 - cyJ));
            if (step < maxDelta) {
                maxDelta = step;
                if (maxDelta <= 0) {
                    return;
                }
            }
        }
        safeYLo = y - maxDelta;
        safeYHi = y;
        safeStatus = s1;
    }

    /**
     * Gives 2.0 at a water/lava contact and 0 for equal levels; otherwise q depends on the
     * distance to the midpoint of the two fluid levels. Levels 60 and 50 at y = 56 give q =
     * 3.5/1.5, about 2.33, so 4.67 comes back without the barrier. At y = 50, q is about 1.17, so
     * NaN asks for the barrier.
     */
    private static double calcPressure(int x, int y, int z, Aquifer.FluidStatus s1,
                                       Aquifer.FluidStatus s2, double barrier) {
        BlockState b1 = s1.at(y);
        BlockState b2 = s2.at(y);
        if ((b1.is(Blocks.LAVA) && b2.is(Blocks.WATER)) || (b1.is(Blocks.WATER) && b2.is(Blocks.LAVA))) {
            return 2.0;
        }
        int diff = Math.abs(s1.fluidLevel() - s2.fluidLevel());
        if (diff == 0) {
            return 0.0;
        }
        double avg = 0.5 * (s1.fluidLevel() + s2.fluidLevel());
        double dy = y + 0.5 - avg;
        double half = diff / 2.0;
        double dist = half - Math.abs(dy);
        double q;
        if (dy > 0.0) {
            double v = 0.0 + dist;
            q = v > 0.0 ? v / 1.5 : v / 2.5;
        } else {
            double v = 3.0 + dist;
            q = v > 0.0 ? v / 3.0 : v / 10.0;
        }
        if (q < -2.0 || q > 2.0) {
            return 2.0 * q;
        }
        if (Double.isNaN(barrier)) {
            return Double.NaN;
        }
        return 2.0 * (barrier + q);
    }

    /**
     * Same computation as calcPressure once barrier is known; when q lies outside [-2, 2] the
     * barrier is dropped, giving 2q.
     */
    private static double calcPressureWithBarrier(int y, Aquifer.FluidStatus s1,
                                                  Aquifer.FluidStatus s2, double barrier) {
        BlockState b1 = s1.at(y);
        BlockState b2 = s2.at(y);
        if ((b1.is(Blocks.LAVA) && b2.is(Blocks.WATER)) || (b1.is(Blocks.WATER) && b2.is(Blocks.LAVA))) {
            return 2.0;
        }
        int diff = Math.abs(s1.fluidLevel() - s2.fluidLevel());
        if (diff == 0) {
            return 0.0;
        }
        double avg = 0.5 * (s1.fluidLevel() + s2.fluidLevel());
        double dy = y + 0.5 - avg;
        double half = diff / 2.0;
        double dist = half - Math.abs(dy);
        double q;
        if (dy > 0.0) {
            double v = 0.0 + dist;
            q = v > 0.0 ? v / 1.5 : v / 2.5;
        } else {
            double v = 3.0 + dist;
            q = v > 0.0 ? v / 3.0 : v / 10.0;
        }
        double b = (q < -2.0 || q > 2.0) ? 0.0 : barrier;
        return 2.0 * (b + q);
    }
}
