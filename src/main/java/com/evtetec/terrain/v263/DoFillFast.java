/*
 * The usable() check passes only while all three reflected NoiseChunk getters resolved and the off
 * flag is clear. The fill() method reads the noise chunk through those getters and builds a state
 * array with states(). It then either writes that array with write(), or, on a referee turn, lets
 * the fallback fill the chunk and checks the array against it with compare(). The FILLS counter,
 * shared by every thread, decides the referee turns. The volatile off flag is set once by
 * switchOff and read by usable().
 */
package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * A fast {@code doFill} for 26.3: the final density of the whole chunk is sampled in one volume,
 * every voxel's state is worked out first (solid density takes the default block without asking
 * the aquifer), and the states are then written with the chunk section kept across a column's
 * run and the heightmaps updated only where a column can still rise. Chunks the loop cannot
 * handle (other volume shapes, a fluid update wanted) run the game's fill.
 *
 * <p>The first fills and then one in every {@link #CHECK_EVERY} run the game's fill and compare
 * its blocks with the fast answer; a difference switches the fast fill off for the run.
 */
public final class DoFillFast {
    /**
     * Chunks written by the fast path; refereed chunks and fallbacks are not counted.
     */
    public static final LongAdder CHUNKS = new LongAdder();
    /**
     * Refereed chunks found to differ, counted once each at their first differing voxel.
     */
    public static final LongAdder MISMATCHES = new LongAdder();
    /**
     * Heightmap updates that write() left out because the block lay below the column's current
     * top, counted once per map.
     */
    public static final LongAdder UPDATES_SKIPPED = new LongAdder();
    /**
     * Voxels given the default block directly from positive density, with no aquifer call.
     */
    public static final LongAdder VOXELS_NO_AQUIFER = new LongAdder();

    /**
     * Both limits come from RefereeDiet; with 16 and 256, fills 1 to 16 and then 256, 512 and so
     * on would be refereed.
     */
    private static final long CHECK_FIRST = RefereeDiet.first(16L, 4L);
    private static final long CHECK_EVERY = RefereeDiet.every(256L, 1024L);
    /**
     * Counts only fills whose states() succeeded, so chunks sent to the fallback do not shift the
     * referee turns.
     */
    private static final AtomicLong FILLS = new AtomicLong();
    /**
     * The two worldgen heightmaps that write() keeps current while placing blocks.
     */
    private static final Heightmap.Types[] HEIGHTMAPS = {Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG};

    /** The noise chunk's volume, aquifer and random state, read by field name; null when absent. */
    private static final MethodHandle VOLUME = field("volume");
    private static final MethodHandle AQUIFER = field("aquifer");
    private static final MethodHandle RANDOM_STATE = field("randomState");
    /**
     * Never cleared once set, so the fast fill stays off for the rest of the run.
     */
    private static volatile boolean off;

    private DoFillFast() {
    }

    /**
     * Any failure, such as a missing field or denied access, yields null instead of an exception.
     * The return type is widened to Object so fill can call invokeExact with an (Object) cast.
     */
    private static MethodHandle field(String name) {
        try {
            Field f = NoiseChunk.class.getDeclaredField(name);
            f.setAccessible(true);
            return MethodHandles.lookup().unreflectGetter(f).asType(MethodType.methodType(Object.class, NoiseChunk.class));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static boolean usable() {
        return !off && VOLUME != null && AQUIFER != null && RANDOM_STATE != null;
    }

    public static void fill(NoiseChunk nc, ChunkAccess chunk, DensityFunction finalDensity, BlockState defaultBlock,
                            Runnable fallback) {
        BlockState[] states;
        DensityVolume volume;
        try {
            // invokeExact needs the call site's type to match the handle's (NoiseChunk)Object
            // exactly, hence the cast through Object.
            volume = (DensityVolume) (Object) VOLUME.invokeExact(nc);
            Aquifer aquifer = (Aquifer) (Object) AQUIFER.invokeExact(nc);
            RandomState randomState = (RandomState) (Object) RANDOM_STATE.invokeExact(nc);
            // Only a one-block step on every axis and a 16 by 16 footprint are accepted. This is
            // because write and compare treat volume indexes as single blocks and index columns 0
            // to 15 directly.
            states = volume.stepBlockX() == 1 && volume.stepBlockY() == 1 && volume.stepBlockZ() == 1
                    && volume.sizeX() == 16 && volume.sizeZ() == 16
                    ? states(volume, aquifer, randomState, finalDensity, defaultBlock) : null;
        } catch (Throwable t) {
            // After a read or computation failure, the fast fill is off and this chunk goes to the
            // fallback.
            switchOff("reading the noise chunk", t);
            states = null;
            volume = null;
        }
        // A null array means an unsupported shape or a wanted fluid update; the game's fill runs
        // and FILLS is not advanced.
        if (states == null) {
            fallback.run();
            return;
        }
        long fills = FILLS.incrementAndGet();
        // On a referee turn the fallback writes the chunk and the fast array is only compared,
        // never written. With terrainVerify on, every fill is refereed.
        if (OmgOpt.terrainVerify || fills <= CHECK_FIRST || fills % CHECK_EVERY == 0) {
            fallback.run();
            compare(chunk, volume, states);
            return;
        }
        write(chunk, volume, states);
        CHUNKS.increment();
    }

    /** Every voxel's state, y fastest; null when a voxel wants a fluid update. */
    private static BlockState[] states(DensityVolume volume, Aquifer aquifer, RandomState randomState,
                                       DensityFunction finalDensity, BlockState defaultBlock) {
        DensityBuffer density = DensityBuffer.createUnpooled(volume.size());
        // The whole chunk's final density is sampled in one call into an unpooled buffer, with no
        // cache context.
        randomState.getSampler(finalDensity).sampleVolume(SamplerContext.EMPTY_UNCACHED, density, volume);
        BlockState[] states = new BlockState[volume.size()];
        long solid = 0;
        for (int z = 0; z < volume.sizeZ(); z++) {
            for (int x = 0; x < volume.sizeX(); x++) {
                for (int y = 0; y < volume.sizeY(); y++) {
                    int i = volume.indexUnchecked(x, y, z);
                    float d = density.get(i);
                    // Positive density is solid: the aquifer is skipped, so its state is not
                    // advanced for these voxels.
                    if (d > 0.0f) {
                        states[i] = defaultBlock;
                        solid++;
                        continue;
                    }
                    BlockState s = aquifer.computeSubstance(volume.blockX(x), volume.blockY(y), volume.blockZ(z), d);
                    // A single voxel wanting a fluid update abandons the whole array, so the chunk
                    // goes to the fallback.
                    if (aquifer.shouldScheduleFluidUpdate()) return null;
                    states[i] = s == null ? defaultBlock : s;
                }
            }
        }
        // Added only when the array is complete, so abandoned chunks do not inflate the count.
        VOXELS_NO_AQUIFER.add(solid);
        return states;
    }

    private static void write(ChunkAccess chunk, DensityVolume volume, BlockState[] states) {
        Heightmap[] maps = new Heightmap[HEIGHTMAPS.length];
        for (int i = 0; i < maps.length; i++) maps[i] = chunk.getOrCreateHeightmapUnprimed(HEIGHTMAPS[i]);
        int minSectionY = chunk.getMinSectionY();
        long skipped = 0;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int[] top = new int[maps.length];
                // The first free height per map and column; top tracks it as blocks rise, so each
                // column reads the map only once.
                for (int i = 0; i < maps.length; i++) top[i] = maps[i].getFirstAvailable(x, z);
                LevelChunkSection section = null;
                int sectionY = Integer.MIN_VALUE;
                for (int y = 0; y < volume.sizeY(); y++) {
                    BlockState state = states[volume.indexUnchecked(x, y, z)];
                    // Air voxels are neither written nor passed to the heightmaps.
                    if (state.isAir()) continue;
                    int blockY = volume.blockY(y);
                    // The section is looked up again only when blockY crosses a 16-block boundary.
                    // For example, blockY -64 gives sectionY -4, and with minSectionY -4 that is
                    // section index 0.
                    if ((blockY >> 4) != sectionY) {
                        sectionY = blockY >> 4;
                        section = chunk.getSection(sectionY - minSectionY);
                    }
                    // blockY & 15 is the height inside the section: -64 gives 0, and -49 gives 15.
                    section.setBlockState(x, blockY & 15, z, state);
                    for (int i = 0; i < maps.length; i++) {
                        // A column only rises from its current top, so lower blocks need no update.
                        if (blockY >= top[i] - 1) {
                            // When the map moves up, the column's top becomes the block above. For
                            // example, with top 70, blockY 69 is checked but blockY 60 is skipped.
                            if (maps[i].update(x, blockY, z, state)) top[i] = blockY + 1;
                        } else {
                            skipped++;
                        }
                    }
                }
            }
        }
        UPDATES_SKIPPED.add(skipped);
    }

    private static void compare(ChunkAccess chunk, DensityVolume volume, BlockState[] states) {
        int minSectionY = chunk.getMinSectionY();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < volume.sizeY(); y++) {
                    int blockY = volume.blockY(y);
                    // The blocks the fallback just wrote are read back and compared by reference
                    // with the fast array, stopping at the first difference.
                    BlockState game = chunk.getSection((blockY >> 4) - minSectionY).getBlockState(x, blockY & 15, z);
                    if (game != states[volume.indexUnchecked(x, y, z)]) {
                        MISMATCHES.increment();
                        switchOff("the fast fill differs at " + volume.blockX(x) + " " + blockY + " "
                                + volume.blockZ(z) + " (" + states[volume.indexUnchecked(x, y, z)] + " vs the game's "
                                + game + ")", null);
                        return;
                    }
                }
            }
        }
    }

    private static void switchOff(String why, Throwable t) {
        // Only the first switch logs; later calls return at once. The throwable is null for a
        // mismatch, since there is no exception.
        if (off) return;
        off = true;
        EvteTecOptimization.LOGGER.warn("[Structure OMG doFill fast] switched OFF for this run: {}", why, t);
    }
}
