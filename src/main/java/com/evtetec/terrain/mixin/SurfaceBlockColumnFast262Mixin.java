/*
 * Speeds up block reads and writes on the surface builder's single column by caching the current
 * chunk section and, for 4-bit linear-palette sections, its packed long array and palette values,
 * so reads can index the array directly. getBlock answers from the cache when the whole 16-block
 * slice lies inside the chunk's height range; otherwise getBlockSlow resolves the section and
 * refreshes the cache. When checking is on, or on a sampled call, getBlockSlow also compares its
 * result with the original method. setBlock writes palette indices in place when block counts need
 * no change, or else falls back to a regular section write. It keeps the heightmaps for the
 * chunk's status updated through a cached per-column top. When the feature is inactive or a case
 * is not handled, the original method runs and the affected caches are invalidated.
 */
package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.PalettedContainerFast;
import com.evtetec.terrain.SurfaceBlockColumnFast262;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Fast path for the anonymous block column {@code SurfaceSystem$1}. {@code getBlock} reads through
 * a cache of the current chunk section; {@code setBlock} writes straight into a cached 4-bit linear
 * palette section where possible and keeps the chunk's heightmaps up to date itself.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/SurfaceSystem$1")
public abstract class SurfaceBlockColumnFast262Mixin {

    /**
     * Captured state of the anonymous column: the chunk being built and the mutable position whose
     * x and z pick the column; every read and write sets its y.
     */
    @Shadow @Final private ChunkAccess val$protoChunk;
    @Shadow @Final private BlockPos.MutableBlockPos val$columnPos;

    /**
     * Chunk height bounds and section layout, loaded lazily on the first call; minY equal to
     * MIN_VALUE means they are not loaded yet.
     */
    @Unique private int evteTec$minY = Integer.MIN_VALUE, evteTec$maxY, evteTec$minSecY, evteTec$secCount;
    /**
     * Index of the cached section; MIN_VALUE forces the next access to reload it.
     */
    @Unique private int evteTec$cachedSecIdx = Integer.MIN_VALUE;
    /**
     * Base y of the cached section when the getBlock fast path may use it, or MIN_VALUE when that
     * path is off.
     */
    @Unique private int evteTec$cachedBaseY = Integer.MIN_VALUE;
    @Unique private LevelChunkSection evteTec$cachedSec;
    @Unique private PalettedContainer<BlockState> evteTec$cachedStates;
    /**
     * Container data object seen at cache time; after a regular write, a different object means
     * the container replaced its storage and the cache is stale.
     */
    @Unique private Object evteTec$cachedData;
    /**
     * The single state of a one-value section, or null for any other layout.
     */
    @Unique private BlockState evteTec$cachedUniform;
    /**
     * Packed 4-bit storage of a linear-palette section, with its palette values and palette object
     * below; null when the section has another layout.
     */
    @Unique private long[] evteTec$cachedRaw4;
    @Unique private Object[] evteTec$cachedPal;
    @Unique private LinearPalette<?> evteTec$cachedPalObj;
    /**
     * Last state written through the raw path and its palette index; cleared on every re-cache
     * because palette indices belong to one section.
     */
    @Unique private BlockState evteTec$lastSetState;
    @Unique private int evteTec$lastSetId = -1;
    /**
     * Call counter used to sample verification and to batch HITS updates.
     */
    @Unique private int evteTec$cnt;

    /**
     * Heightmaps for the status they were built for, their cached tops for the column at
     * hmColX/hmColZ, and MIN_VALUE there when no column is cached.
     */
    @Unique private ChunkStatus evteTec$hmStatus;
    @Unique private Heightmap[] evteTec$hms;
    @Unique private int[] evteTec$hmTop;
    @Unique private int evteTec$hmColX = Integer.MIN_VALUE, evteTec$hmColZ = Integer.MIN_VALUE;

    /**
     * Loads section s into the cache and picks the read mode: a uniform state, direct 4-bit array
     * access, or plain getBlockState on the section.
     */
    @Unique
    private void evteTec$cacheSection(LevelChunkSection s, int secIdx, int baseY) {
        evteTec$cachedSec = s;
        evteTec$cachedSecIdx = secIdx;
        PalettedContainer<BlockState> states = s.getStates();
        evteTec$cachedStates = states;
        // Palette indices from the previous section are meaningless here, so the last-set shortcut
        // is reset.
        evteTec$lastSetState = null;
        evteTec$lastSetId = -1;
        // The fast getBlock path is enabled only with both checking modes off and all 16 y values
        // of the slice inside [minY, maxY]; for example minY -64, maxY 319 and baseY 304 give 319
        // <= 319, so it is enabled.
        evteTec$cachedBaseY = (!SurfaceBlockColumnFast262.CHECK_ALL && !SurfaceBlockColumnFast262.PLANT
                && baseY >= evteTec$minY && baseY + 15 <= evteTec$maxY) ? baseY : Integer.MIN_VALUE;
        // Without access to container internals, only a zero bits-per-entry section is recognised,
        // and its one state is read at (0, 0, 0).
        if (!PalettedContainerFast.OK) {
            evteTec$cachedData = null;
            evteTec$cachedUniform = (states.bitsPerEntry() == 0) ? s.getBlockState(0, 0, 0) : null;
            evteTec$cachedRaw4 = null; evteTec$cachedPal = null; evteTec$cachedPalObj = null;
            return;
        }
        Object data = PalettedContainerFast.dataOf(states);
        evteTec$cachedData = data;
        BitStorage storage = data != null ? PalettedContainerFast.storageOf(data) : null;
        // Zero bits per entry means every cell maps to palette entry 0, which becomes the uniform
        // state.
        if (storage != null && storage.getBits() == 0) {        // single-value section
            Palette<?> pal = PalettedContainerFast.paletteOf(data);
            @SuppressWarnings("unchecked") Palette<BlockState> gp = (Palette<BlockState>) pal;
            evteTec$cachedUniform = gp != null ? gp.valueFor(0) : s.getBlockState(0, 0, 0);
            evteTec$cachedRaw4 = null; evteTec$cachedPal = null; evteTec$cachedPalObj = null;
            return;
        }
        Palette<?> pal = data != null ? PalettedContainerFast.paletteOf(data) : null;
        // Only 4-bit SimpleBitStorage with a LinearPalette takes the raw path: 16 four-bit entries
        // per long is what the index math in getBlock and setBlock assumes.
        if (storage instanceof SimpleBitStorage sbs && sbs.getBits() == 4
                && pal instanceof LinearPalette<?> lp) {
            Object[] vals = PalettedContainerFast.linearValues(lp);
            if (vals != null) {
                evteTec$cachedUniform = null;
                evteTec$cachedRaw4 = sbs.getRaw(); evteTec$cachedPal = vals; evteTec$cachedPalObj = lp;
                return;
            }
        }
        // Any other layout clears all fast fields, so reads go through the section itself.
        evteTec$cachedUniform = null; evteTec$cachedRaw4 = null;
        evteTec$cachedPal = null; evteTec$cachedPalObj = null;
    }

    /**
     * Fast read: it answers only when y falls in the cached slice and that slice was marked fully
     * in range; everything else goes to getBlockSlow.
     */
    @WrapMethod(method = "getBlock(I)Lnet/minecraft/world/level/block/state/BlockState;", require = 0)
    private BlockState evteTec$getBlockFast(int y, Operation<BlockState> original) {
        // While inactive the base is cleared, so the next active call rebuilds its cache through
        // the slow path.
        if (!SurfaceBlockColumnFast262.active()) { evteTec$cachedBaseY = Integer.MIN_VALUE; return original.call(y); }
        if ((y & ~15) == evteTec$cachedBaseY) {       // cache valid only when fully in-range
            // The column position's y is set here too, as the slow path does.
            val$columnPos.setY(y);
            BlockState u = evteTec$cachedUniform;
            if (u != null) return u;
            long[] raw = evteTec$cachedRaw4;
            if (raw != null) {
                // The cell index is y*256 + z*16 + x within the section, idx >>> 4 picks the long
                // and (idx & 15)*4 the bit shift; for example x=3, z=2, y&15=1 gives idx 291, word
                // 18, shift 12.
                int idx = ((y & 15) << 8) | ((val$columnPos.getZ() & 15) << 4) | (val$columnPos.getX() & 15);
                return (BlockState) evteTec$cachedPal[(int) ((raw[idx >>> 4] >>> ((idx & 15) << 2)) & 15)];
            }
            return evteTec$cachedSec.getBlockState(val$columnPos.getX() & 15, y & 15, val$columnPos.getZ() & 15);
        }
        return evteTec$getBlockSlow(y, original);
    }

    /**
     * Resolves a read by full bounds and section lookup, refreshes the cache on a section change,
     * and optionally checks the answer against the original method.
     */
    @Unique
    private BlockState evteTec$getBlockSlow(int y, Operation<BlockState> original) {
        if (!SurfaceBlockColumnFast262.active()) { evteTec$cachedBaseY = Integer.MIN_VALUE; return original.call(y); }
        val$columnPos.setY(y);
        BlockState fast;
        int minY = evteTec$minY;
        if (minY == Integer.MIN_VALUE) {
            evteTec$minY = minY = val$protoChunk.getMinY();
            evteTec$maxY = val$protoChunk.getMaxY();
            evteTec$minSecY = val$protoChunk.getMinSectionY();
            evteTec$secCount = val$protoChunk.getSectionsCount();
        }
        // Heights outside the chunk read as VOID_AIR without touching any section.
        if (y < minY || y > evteTec$maxY) {
            fast = SurfaceBlockColumnFast262.VOID_AIR;
        } else {
            // y >> 4 is an arithmetic shift, so negative heights floor correctly (y = -1 gives
            // section -1) before the chunk's minimum section is subtracted.
            int secIdx = (y >> 4) - evteTec$minSecY;
            if (secIdx < 0 || secIdx >= evteTec$secCount) {
                fast = SurfaceBlockColumnFast262.VOID_AIR;
            } else {
                // Passing y & ~15 as the base lets later reads in the same slice use the fast
                // getBlock path when the slice is in range.
                if (secIdx != evteTec$cachedSecIdx) evteTec$cacheSection(val$protoChunk.getSection(secIdx), secIdx, y & ~15);
                BlockState u = evteTec$cachedUniform;
                if (u != null) {
                    fast = u;
                } else {
                    long[] raw = evteTec$cachedRaw4;
                    if (raw != null) {
                        int idx = ((y & 15) << 8) | ((val$columnPos.getZ() & 15) << 4) | (val$columnPos.getX() & 15);
                        fast = (BlockState) evteTec$cachedPal[(int) ((raw[idx >>> 4] >>> ((idx & 15) << 2)) & 15)];
                    } else {
                        fast = evteTec$cachedSec.getBlockState(val$columnPos.getX() & 15, y & 15,
                                val$columnPos.getZ() & 15);
                    }
                }
            }
        }
        int c = ++evteTec$cnt;
        // count in batches: bump HITS once every 4096 calls
        if ((c & 0xFFF) == 0) SurfaceBlockColumnFast262.HITS.add(1 << 16);
        // The cached result is returned unchecked unless CHECK_ALL or PLANT is set or this is one
        // call in 1024; otherwise the original also runs and verify's result is returned.
        if (!(SurfaceBlockColumnFast262.CHECK_ALL || SurfaceBlockColumnFast262.PLANT || (c & 0x3FF) == 0)) return fast;
        return SurfaceBlockColumnFast262.verify(fast, original.call(y), y);
    }

    /**
     * Writes one block of the column, taking the raw 4-bit path when possible, and updates the
     * chunk's heightmaps itself using cached column tops.
     */
    @WrapMethod(method = "setBlock(ILnet/minecraft/world/level/block/state/BlockState;)V", require = 0)
    private void evteTec$setBlockFast(int y, BlockState state, Operation<Void> original) {
        // Inactive: drop both the read cache and the cached heightmap column, since the original
        // write can change either.
        if (!SurfaceBlockColumnFast262.active()) {
            evteTec$cachedBaseY = Integer.MIN_VALUE;
            evteTec$hmColX = evteTec$hmColZ = Integer.MIN_VALUE;
            original.call(y, state);
            return;
        }
        int minY = evteTec$minY;
        if (minY == Integer.MIN_VALUE) {
            evteTec$minY = minY = val$protoChunk.getMinY();
            evteTec$maxY = val$protoChunk.getMaxY();
            evteTec$minSecY = val$protoChunk.getMinSectionY();
            evteTec$secCount = val$protoChunk.getSectionsCount();
        }
        // Outside the chunk's sections: delegate.
        int secIdx = (y >> 4) - evteTec$minSecY;
        // Outside the chunk's sections the original handles the write; the heightmap column is
        // dropped because that write may move its tops.
        if (y < minY || y > evteTec$maxY || secIdx < 0 || secIdx >= evteTec$secCount) {
            evteTec$hmColX = evteTec$hmColZ = Integer.MIN_VALUE;
            original.call(y, state);
            return;
        }
        // The original write changes the section behind the cache, so every read-cache field and
        // the heightmap column are invalidated.
        if (!(val$protoChunk instanceof ProtoChunk pc) || !state.getFluidState().isEmpty()) {
            // Not a ProtoChunk, or a fluid state: fully delegate.
            evteTec$cachedBaseY = Integer.MIN_VALUE; evteTec$cachedSecIdx = Integer.MIN_VALUE;
            evteTec$cachedUniform = null; evteTec$cachedRaw4 = null;
            evteTec$hmColX = evteTec$hmColZ = Integer.MIN_VALUE;
            original.call(y, state);
            return;
        }
        ChunkStatus status = pc.getPersistedStatus();
        // From INITIALIZE_LIGHT on, or when generation uses another height accessor, the write is
        // left to the original method.
        if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)
                || pc.getHeightAccessorForGeneration() != pc) {
            evteTec$cachedBaseY = Integer.MIN_VALUE; evteTec$cachedSecIdx = Integer.MIN_VALUE;
            evteTec$cachedUniform = null; evteTec$cachedRaw4 = null;
            evteTec$hmColX = evteTec$hmColZ = Integer.MIN_VALUE;
            original.call(y, state);
            return;
        }
        Heightmap[] hms = evteTec$hms;
        // The heightmap list depends on the status, so it is rebuilt whenever the persisted status
        // changes.
        if (hms == null || evteTec$hmStatus != status) {
            EnumSet<Heightmap.Types> after = status.heightmapsAfter();
            EnumSet<Heightmap.Types> missing = null;
            for (var t : after) {
                // Missing heightmaps are primed first so the tops read from them below are
                // meaningful.
                if (!pc.hasPrimedHeightmap(t)) { if (missing == null) missing = EnumSet.noneOf(Heightmap.Types.class); missing.add(t); }
            }
            if (missing != null) Heightmap.primeHeightmaps(pc, missing);
            hms = new Heightmap[after.size()];
            int idx = 0;
            // Array order follows the EnumSet iteration order, and hmTop uses the same indices.
            for (var t : after) hms[idx++] = pc.getOrCreateHeightmapUnprimed(t);
            evteTec$hms = hms;
            evteTec$hmTop = new int[hms.length];
            evteTec$hmColX = Integer.MIN_VALUE; // first col after a rebuild always recomputes its tops
            evteTec$hmStatus = status;
        }
        LevelChunkSection s;
        if (secIdx == evteTec$cachedSecIdx) {
            s = evteTec$cachedSec;
        } else {
            s = pc.getSection(secIdx);
            evteTec$cacheSection(s, secIdx, y & ~15);
        }
        // Section is uniformly this state already: nothing to write.
        if (evteTec$cachedUniform == state) {
            val$columnPos.setY(y);
            return;
        }
        int rx = val$columnPos.getX() & 15, ry = y & 15, rz = val$columnPos.getZ() & 15;
        val$columnPos.setY(y);
        long[] raw = evteTec$cachedRaw4;
        // PLANT mode always uses the regular section write.
        if (raw != null && !SurfaceBlockColumnFast262.PLANT) {
            // 4-bit linear palette: write the palette index straight into the packed storage.
            int cellIdx = (ry << 8) | (rz << 4) | rx;
            int word = cellIdx >>> 4, shift = (cellIdx & 15) << 2;
            long w = raw[word];
            Object[] pal = evteTec$cachedPal;
            BlockState prev = (BlockState) pal[(int) ((w >>> shift) & 15)];
            // The cell already holds this state: no write and no heightmap work.
            if (prev == state) return; // unchanged
            // Only when neither state is air or randomly ticking and prev holds no fluid, so the
            // section's block counts stay valid without an update.
            if (!state.isAir() && !state.isRandomlyTicking()
                    && !prev.isAir() && !prev.isRandomlyTicking()
                    && prev.getFluidState().isEmpty()) {
                int newId = -1;
                if (evteTec$lastSetState == state) { // consecutive ops share the state: no scan at all
                    newId = evteTec$lastSetId;
                } else {
                    // Only the used palette entries are scanned; if state is not in the palette,
                    // newId stays -1 and the regular write adds it.
                    int sz = PalettedContainerFast.linearSize(evteTec$cachedPalObj);
                    for (int i = 0; i < sz; i++) {
                        if (pal[i] == state) {
                            newId = i; evteTec$lastSetState = state; evteTec$lastSetId = i;
                            break;
                        }
                    }
                }
                if (newId >= 0) {
                    // Clears the cell's four bits and ORs in the new index; for example newId 5 at
                    // shift 12 sets bits 12 to 15 to 0101.
                    raw[word] = (w & ~(15L << shift)) | ((long) newId << shift);
                    // Under CHECK_ALL the write is re-read through the section to confirm the raw
                    // edit.
                    if (SurfaceBlockColumnFast262.CHECK_ALL) {
                        BlockState checkRead = s.getBlockState(rx, ry, rz);
                        if (checkRead != state) SurfaceBlockColumnFast262.verify(checkRead, state, y);
                    }
                    int[] hmTop = evteTec$hmTop;
                    // Same column as last time: the cached tops carry over from earlier updates,
                    // and CHECK_ALL compares them with the heightmaps and corrects them.
                    if (rx == evteTec$hmColX && rz == evteTec$hmColZ) {
                        if (SurfaceBlockColumnFast262.CHECK_ALL) {
                            for (int i = 0; i < hms.length; i++) {
                                int actual = hms[i].getFirstAvailable(rx, rz);
                                if (hmTop[i] != actual) {
                                    SurfaceBlockColumnFast262.verifyHeightmapMismatch(y, hmTop[i], actual);
                                    hmTop[i] = actual;
                                }
                            }
                        }
                    } else {
                        // New column: its tops are read fresh from every heightmap.
                        for (int i = 0; i < hms.length; i++) {
                            hmTop[i] = hms[i].getFirstAvailable(rx, rz);
                        }
                        evteTec$hmColX = rx; evteTec$hmColZ = rz;
                    }
                    for (int i = 0; i < hms.length; i++) {
                        // Only y above top minus 2 reaches Heightmap.update (with top 70, y 69 and
                        // up); a successful update moves the top, so it is read again.
                        if (y > hmTop[i] - 2 && hms[i].update(rx, y, rz, state)) {
                            hmTop[i] = hms[i].getFirstAvailable(rx, rz);
                        }
                    }
                    // CHECK_ALL confirms the cached tops after the updates.
                    if (SurfaceBlockColumnFast262.CHECK_ALL) {
                        for (int i = 0; i < hms.length; i++) {
                            int actual = hms[i].getFirstAvailable(rx, rz);
                            if (hmTop[i] != actual) {
                                SurfaceBlockColumnFast262.verifyHeightmapMismatch(y, hmTop[i], actual);
                                hmTop[i] = actual;
                            }
                        }
                    }
                    return;
                }
            }
            // Otherwise fall through to a regular section write.
        }
        if (s.hasOnlyAir() && state.is(Blocks.AIR)) return; // nothing to write
        // Regular write; the returned previous state decides whether heightmaps need work.
        BlockState prev = s.setBlockState(rx, ry, rz, state);
        // Re-cache when the section was uniform or the write swapped the container's data.
        if (evteTec$cachedUniform != null
                || (PalettedContainerFast.OK
                    && PalettedContainerFast.dataOf(evteTec$cachedStates) != evteTec$cachedData)) {
            // Re-caching picks up the section's new layout, such as a grown palette or a different
            // bit width.
            evteTec$cacheSection(s, secIdx, y & ~15);
        }
        if (prev != state) {
            // Refresh the cached column tops when the column changed.
            int[] hmTop = evteTec$hmTop;
            // Same column rules as the raw path: reuse the cached tops, or read them fresh for a
            // new column.
            if (rx == evteTec$hmColX && rz == evteTec$hmColZ) {
                if (SurfaceBlockColumnFast262.CHECK_ALL) {
                    for (int i = 0; i < hms.length; i++) {
                        int actual = hms[i].getFirstAvailable(rx, rz);
                        if (hmTop[i] != actual) {
                            SurfaceBlockColumnFast262.verifyHeightmapMismatch(y, hmTop[i], actual);
                            hmTop[i] = actual;
                        }
                    }
                }
            } else {
                for (int i = 0; i < hms.length; i++) hmTop[i] = hms[i].getFirstAvailable(rx, rz);
                evteTec$hmColX = rx; evteTec$hmColZ = rz;
            }
            // Update heightmaps only near the column top.
            for (int i = 0; i < hms.length; i++) {
                // Same threshold as the raw path: only writes near the column top are passed to
                // the heightmaps.
                if (y > hmTop[i] - 2 && hms[i].update(rx, y, rz, state)) {
                    hmTop[i] = hms[i].getFirstAvailable(rx, rz);
                }
            }
            if (SurfaceBlockColumnFast262.CHECK_ALL) {
                for (int i = 0; i < hms.length; i++) {
                    int actual = hms[i].getFirstAvailable(rx, rz);
                    if (hmTop[i] != actual) {
                        SurfaceBlockColumnFast262.verifyHeightmapMismatch(y, hmTop[i], actual);
                        hmTop[i] = actual;
                    }
                }
            }
        }
    }
}
