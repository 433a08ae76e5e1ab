/*
 * Replaces the block read and write of the per-column accessor that MaterialSystem builds over a
 * chunk, whenever MaterialBlockColumnFast263.active() allows it. Both wrappers map y to a section
 * index using section bounds read from the chunk on first use, and share one section cache filled
 * by cacheSection. That cache records whether the section is uniform, raw 4-bit linear or some
 * other layout. setBlock also keeps the status's heightmaps and the cached top of the last written
 * column in sync. Slow-path reads are counted and sampled against the original, and any write the
 * fast path cannot take goes to the original after dropping the caches.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.PalettedContainerFast;
import com.evtetec.terrain.v263.MaterialBlockColumnFast263;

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
 * Terrain pass 263 — fast paths for the per-column block accessor created in
 * {@code MaterialSystem} (the anonymous inner class {@code $1}). Reads and writes go straight to a
 * cached chunk section (and, for 4-bit linear palettes, to the raw storage), keeping heightmaps in
 * sync; anything unexpected falls back to the original method.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/material/MaterialSystem$1")
public abstract class MaterialBlockColumnFast263Mixin {

    /**
     * Captured locals of the anonymous accessor: the chunk being filled, the mutable position
     * whose X/Z select the column, and the inclusive y range it may touch.
     */
    @Shadow
    @Final
    private ChunkAccess val$protoChunk;
    @Shadow
    @Final
    private BlockPos.MutableBlockPos val$columnPos;
    @Shadow
    @Final
    private int val$minY;
    @Shadow
    @Final
    private int val$maxY;

    // column sampling cache: section resolution + (for a uniform section) returning a constant
    @Unique
    private int evteTec$minSecY = Integer.MIN_VALUE;
    /**
     * Number of sections in the chunk; only meaningful once evteTec$minSecY has left its
     * Integer.MIN_VALUE sentinel.
     */
    @Unique
    private int evteTec$secCount;
    /**
     * Index of the section held in the cache, or Integer.MIN_VALUE when nothing is cached.
     */
    @Unique
    private int evteTec$cachedSecIdx = Integer.MIN_VALUE;
    /**
     * Lowest y of the cached section when getBlockFast may serve it directly; Integer.MIN_VALUE
     * routes reads to the slow path.
     */
    @Unique
    private int evteTec$cachedBaseY = Integer.MIN_VALUE;
    @Unique
    private LevelChunkSection evteTec$cachedSec;
    /**
     * Kept so setBlockFast can compare the container's current data object against
     * evteTec$cachedData after a write.
     */
    @Unique
    private PalettedContainer<BlockState> evteTec$cachedStates;
    @Unique
    private Object evteTec$cachedData; // container data snapshot — detects a resize
    @Unique
    private BlockState evteTec$cachedUniform; // only for single-value (0-bit) sections
    // direct access to raw 4-bit storage + LinearPalette values for a non-uniform section;
    // null when the section has another layout
    @Unique
    private long[] evteTec$cachedRaw4;
    /**
     * Palette values indexed by the 4-bit ids in evteTec$cachedRaw4; set and cleared together with
     * it.
     */
    @Unique
    private Object[] evteTec$cachedPal;
    /**
     * Used only to ask PalettedContainerFast how many leading entries of evteTec$cachedPal are in
     * use.
     */
    @Unique
    private LinearPalette<?> evteTec$cachedPalObj;
    /** The previous fast-path write's target state and its id in the cached linear palette. */
    @Unique
    private BlockState evteTec$lastSetState;
    /**
     * Palette id of evteTec$lastSetState; -1 means no remembered write.
     */
    @Unique
    private int evteTec$lastSetId = -1;

    /**
     * Classifies the section and fills the cache: uniform (one constant state), 4-bit
     * SimpleBitStorage with a LinearPalette (raw array plus values), or any other layout (read
     * through the section). Without PalettedContainerFast only the uniform case is detected.
     */
    @Unique
    private void evteTec$cacheSection(LevelChunkSection sec, int secIdx, int baseY) {
        evteTec$cachedSec = sec;
        evteTec$cachedSecIdx = secIdx;
        PalettedContainer<BlockState> states = sec.getStates();
        evteTec$cachedStates = states;
        // Ids are per-palette, so an id remembered from another section would point at the wrong
        // state.
        evteTec$lastSetState = null; // palette may differ for this section
        evteTec$lastSetId = -1;
        // the getBlock fast-path is only used for sections lying fully inside [minY..maxY] and
        // when neither CHECK_ALL nor PLANT mode is on; otherwise always go to the slow-path
        evteTec$cachedBaseY = (!MaterialBlockColumnFast263.CHECK_ALL && !MaterialBlockColumnFast263.PLANT
                        && baseY >= this.val$minY && (baseY + 15) <= this.val$maxY)
                ? baseY : Integer.MIN_VALUE;
        if (!PalettedContainerFast.OK) {
            evteTec$cachedData = null;
            // bitsPerEntry 0 means a single value, so reading any cell yields it.
            evteTec$cachedUniform = states.bitsPerEntry() == 0 ? sec.getBlockState(0, 0, 0) : null;
            evteTec$cachedRaw4 = null;
            evteTec$cachedPal = null;
            evteTec$cachedPalObj = null;
            return;
        }
        Object data = PalettedContainerFast.dataOf(states);
        evteTec$cachedData = data;
        BitStorage storage = data != null ? PalettedContainerFast.storageOf(data) : null;
        if (storage != null && storage.getBits() == 0) {
            // uniform section: every read returns the single palette value
            Palette<?> pal = PalettedContainerFast.paletteOf(data);
            // With zero bits every cell has id 0, so the palette's value for 0 is the section's
            // only state.
            evteTec$cachedUniform = pal != null ? (BlockState) pal.valueFor(0) : sec.getBlockState(0, 0, 0);
            evteTec$cachedRaw4 = null;
            evteTec$cachedPal = null;
            evteTec$cachedPalObj = null;
            return;
        }
        Palette<?> pal = data != null ? PalettedContainerFast.paletteOf(data) : null;
        // Only exactly 4 bits with a linear palette matches the raw index math in getBlock and
        // setBlock.
        if (!(storage instanceof SimpleBitStorage bs) || bs.getBits() != 4
                || !(pal instanceof LinearPalette<?> lp)) {
            evteTec$cachedUniform = null;
            evteTec$cachedRaw4 = null;
            evteTec$cachedPal = null;
            evteTec$cachedPalObj = null;
            return;
        }
        Object[] vals = PalettedContainerFast.linearValues(lp);
        if (vals == null) {
            evteTec$cachedUniform = null;
            evteTec$cachedRaw4 = null;
            evteTec$cachedPal = null;
            evteTec$cachedPalObj = null;
            return;
        }
        evteTec$cachedUniform = null;
        // The cache refers to the live storage array, so a raw write in setBlockFast changes the
        // section itself; a resize replaces the data object, which the identity check after
        // setBlockState catches.
        evteTec$cachedRaw4 = bs.getRaw();
        evteTec$cachedPal = vals;
        evteTec$cachedPalObj = lp;
    }

    /**
     * Fast getBlock(y). When y lies in the cached section: columnPos.setY(y) + a direct read from
     * the section cache. Otherwise the slow-path resolves the section and refreshes the cache.
     */
    @WrapMethod(method = "getBlock(I)Lnet/minecraft/world/level/block/state/BlockState;", require = 0)
    private BlockState evteTec$getBlockFast(int relativeY, Operation<BlockState> original) {
        // Resetting evteTec$cachedBaseY makes the next active call go through the slow path and
        // re-resolve its section.
        if (!MaterialBlockColumnFast263.active()) {
            // pass through to vanilla and drop the section cache so no stale fast state survives
            evteTec$cachedBaseY = Integer.MIN_VALUE;
            return original.call(relativeY);
        }
        // relativeY & ~15 rounds down to the section base even for negative y, e.g. -3 gives -16,
        // so one comparison tests section membership.
        if ((relativeY & ~15) == evteTec$cachedBaseY) {
            val$columnPos.setY(relativeY);
            var uni = evteTec$cachedUniform;
            if (uni != null) return uni;
            var raw = evteTec$cachedRaw4;
            if (raw != null) {
                // cell index y<<8|z<<4|x, sixteen 4-bit entries per long
                int idx = ((relativeY & 15) << 8)
                        | ((val$columnPos.getZ() & 15) << 4)
                        | (val$columnPos.getX() & 15);
                return (BlockState) evteTec$cachedPal[(int) ((raw[idx >>> 4] >>> ((idx & 15) << 2)) & 15L)];
            }
            // Other layouts still use the cached section and skip the section lookup.
            return evteTec$cachedSec.getBlockState(val$columnPos.getX() & 15, relativeY & 15, val$columnPos.getZ() & 15);
        }
        return this.evteTec$getBlockSlow(relativeY, original);
    }

    /** Section transition, out-of-range y and periodic verification against the original. */
    @Unique
    private BlockState evteTec$getBlockSlow(int relativeY, Operation<BlockState> original) {
        if (!MaterialBlockColumnFast263.active()) {
            evteTec$cachedBaseY = Integer.MIN_VALUE;
            return original.call(relativeY);
        }
        val$columnPos.setY(relativeY);
        BlockState result;
        // Outside [minY..maxY] the chunk is not consulted at all.
        if (relativeY < this.val$minY || relativeY > this.val$maxY) {
            result = MaterialBlockColumnFast263.VOID_AIR;
        } else {
            // section bounds are resolved once per instance
            int iMinSecY = this.evteTec$minSecY;
            // Shared with setBlockFast: whichever runs first reads the section bounds once for
            // this instance.
            if (iMinSecY == Integer.MIN_VALUE) {
                iMinSecY = this.val$protoChunk.getMinSectionY();
                this.evteTec$minSecY = iMinSecY;
                this.evteTec$secCount = this.val$protoChunk.getSectionsCount();
            }
            // Example: with minSectionY -4, y -3 is section -1, giving index 3.
            int iSecIdx = (relativeY >> 4) - iMinSecY;
            if (iSecIdx < 0 || iSecIdx >= this.evteTec$secCount) {
                result = MaterialBlockColumnFast263.VOID_AIR;
            } else {
                // A section change rebuilds the cache, which also re-decides whether getBlockFast
                // may use it.
                if (iSecIdx != this.evteTec$cachedSecIdx) {
                    this.evteTec$cacheSection(this.val$protoChunk.getSection(iSecIdx), iSecIdx,
                            relativeY & ~15);
                }
                var uniform = this.evteTec$cachedUniform;
                if (uniform != null) {
                    result = uniform;
                } else {
                    var raw = this.evteTec$cachedRaw4;
                    if (raw != null) {
                        int idx = ((relativeY & 15) << 8)
                                | ((val$columnPos.getZ() & 15) << 4)
                                | (val$columnPos.getX() & 15);
                        result = (BlockState) this.evteTec$cachedPal[(int) ((raw[idx >>> 4] >>> ((idx & 15) << 2)) & 15L)];
                    } else {
                        result = this.evteTec$cachedSec.getBlockState(
                            val$columnPos.getX() & 15, relativeY & 15, val$columnPos.getZ() & 15);
                    }
                }
            }
        }
        // every 4096 calls report 65536 hits
        int cnt = ++this.evteTec$cnt;
        // The counter keeps running across calls, so HITS is bumped once per 4096 slow-path reads.
        if ((cnt & 0xFFF) == 0)
            MaterialBlockColumnFast263.HITS.add(1 << 16);
        // in CHECK_ALL / PLANT mode every read is verified, otherwise every 1024th
        if (MaterialBlockColumnFast263.CHECK_ALL || MaterialBlockColumnFast263.PLANT
                || (cnt & 0x3FF) == 0) {
            BlockState vanilla = original.call(relativeY);
            result = MaterialBlockColumnFast263.verify(result, vanilla, relativeY);
        }
        return result;
    }

    /**
     * Counts slow-path reads; drives the hit reporting and the every-1024th verification.
     */
    @Unique
    private int evteTec$cnt;
    /**
     * Status whose heightmaps are in evteTec$hms; a different status rebuilds the array.
     */
    @Unique
    private ChunkStatus evteTec$hmStatus;
    @Unique
    private Heightmap[] evteTec$hms;
    /**
     * Cached getFirstAvailable per heightmap for the column at evteTec$hmColX/Z.
     */
    @Unique
    private int[] evteTec$hmTop;
    /**
     * Section-local X/Z of the column whose tops are in evteTec$hmTop; Integer.MIN_VALUE forces a
     * re-read.
     */
    @Unique
    private int evteTec$hmColX = Integer.MIN_VALUE;
    @Unique
    private int evteTec$hmColZ = Integer.MIN_VALUE;

    /**
     * Fast setBlock for proto chunks before light initialization. Writes through the section cache
     * (directly into raw 4-bit storage when possible) and updates the heightmaps itself; other
     * cases fall back to the original.
     */
    @WrapMethod(method = "setBlock(ILnet/minecraft/world/level/block/state/BlockState;)V", require = 0)
    private void evteTec$setBlockFast(int relativeY, BlockState state, Operation<Void> original) {
        if (!MaterialBlockColumnFast263.active()) {
            evteTec$cachedBaseY = Integer.MIN_VALUE;
            evteTec$hmColX = Integer.MIN_VALUE;
            evteTec$hmColZ = Integer.MIN_VALUE;
            original.call(relativeY, state);
            return;
        }
        // Same lazy section-bound setup as the slow read path, so either wrapper can go first.
        int iMinSecY = this.evteTec$minSecY;
        if (iMinSecY == Integer.MIN_VALUE) {
            iMinSecY = this.val$protoChunk.getMinSectionY();
            this.evteTec$minSecY = iMinSecY;
            this.evteTec$secCount = this.val$protoChunk.getSectionsCount();
        }
        int iSecIdx = (relativeY >> 4) - iMinSecY;
        // Out-of-range writes are left to the original; the heightmap column cache is dropped
        // because the original may change heightmaps.
        if (relativeY < this.val$minY || relativeY > this.val$maxY
                || iSecIdx < 0 || iSecIdx >= this.evteTec$secCount) {
            evteTec$hmColX = Integer.MIN_VALUE; // heightmap column cache is no longer in sync
            evteTec$hmColZ = Integer.MIN_VALUE;
            original.call(relativeY, state);
            return;
        }
        // The fast path only handles proto chunks and states without fluid; everything else falls
        // through to the cache-dropping fallback at the end.
        if (val$protoChunk instanceof ProtoChunk pc
                && state.getFluidState().isEmpty()) {
            var status = pc.getPersistedStatus();
            // Before light initialization and when the chunk is its own height accessor.
            if (!status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)
                    && pc.getHeightAccessorForGeneration() == pc) {
                // heightmaps for this status, primed on first use
                Heightmap[] hms = this.evteTec$hms;
                // Heightmaps this status still lacks are primed once, then fetched without
                // priming. Resetting only hmColX is enough to force a re-read, because secX is
                // always in 0..15.
                if (hms == null || evteTec$hmStatus != status) {
                    var types = status.heightmapsAfter();
                    EnumSet<Heightmap.Types> need = null;
                    for (var t : types) if (!pc.hasPrimedHeightmap(t)) {
                        if (need == null) need = EnumSet.noneOf(Heightmap.Types.class);
                        need.add(t);
                    }
                    if (need != null) Heightmap.primeHeightmaps(pc, need);
                    hms = new Heightmap[types.size()];
                    int i = 0;
                    for (var t : types) hms[i++] = pc.getOrCreateHeightmapUnprimed(t);
                    this.evteTec$hms = hms;
                    this.evteTec$hmTop = new int[hms.length];
                    evteTec$hmColX = Integer.MIN_VALUE;
                    evteTec$hmStatus = status;
                }
                LevelChunkSection sec;
                if (iSecIdx == this.evteTec$cachedSecIdx) {
                    sec = this.evteTec$cachedSec;
                } else {
                    sec = pc.getSection(iSecIdx);
                    evteTec$cacheSection(sec, iSecIdx, relativeY & ~15);
                }
                // writing the state a uniform section already holds changes nothing
                if (this.evteTec$cachedUniform == state) {
                    val$columnPos.setY(relativeY);
                    return;
                }
                int secX = val$columnPos.getX() & 15, secY = relativeY & 15, secZ = val$columnPos.getZ() & 15;
                val$columnPos.setY(relativeY);
                long[] rawArr = this.evteTec$cachedRaw4;
                // PLANT mode always takes the section write below instead of the raw one.
                if (rawArr != null && !MaterialBlockColumnFast263.PLANT) {
                    int bitOffset = (secY << 8) | (secZ << 4) | secX;
                    int wordIdx = bitOffset >>> 4;
                    int bitEnd = (bitOffset & 15) << 2;
                    long packed = rawArr[wordIdx];
                    var lp = this.evteTec$cachedPal;
                    BlockState prevState = (BlockState) lp[(int) ((packed >>> bitEnd) & 15L)];
                    if (prevState == state) return; // identical write is a no-op
                    // raw write only between non-air, non-ticking states and over a fluid-free block,
                    // and only if the new state is already in the palette
                    int newId = -1;
                    if (!state.isAir() && !state.isRandomlyTicking()
                            && !prevState.isAir() && !prevState.isRandomlyTicking()
                            && prevState.getFluidState().isEmpty()) {
                        // Consecutive writes of one state in one section reuse its id instead of
                        // scanning the palette again.
                        if (this.evteTec$lastSetState == state) {
                            newId = this.evteTec$lastSetId;
                        } else {
                            // Only the first linearSize entries are scanned, not the whole backing
                            // array; a state missing from them leaves newId at -1 and sends the
                            // write to setBlockState.
                            int iLinSize = PalettedContainerFast.linearSize(evteTec$cachedPalObj);
                            for (int i = 0; i < iLinSize; i++) if (lp[i] == state) {
                                newId = i;
                                this.evteTec$lastSetState = state;
                                this.evteTec$lastSetId = i;
                                break;
                            }
                        }
                    }
                    if (newId >= 0) {
                        // Clears the 4 bits at bitEnd and ORs in the new id; the other fifteen
                        // entries of the word are untouched.
                        rawArr[wordIdx] = (packed & ~(15L << bitEnd)) | ((long) newId) << bitEnd;
                        if (MaterialBlockColumnFast263.CHECK_ALL) {
                            BlockState after = sec.getBlockState(secX, secY, secZ);
                            if (after != state) MaterialBlockColumnFast263.verify(after, state, relativeY);
                        }
                        // heightmap tops are kept for the last written column and re-read on a column change
                        int[] hmTop = this.evteTec$hmTop;
                        // Same column as the last write: the cached tops are reused, and CHECK_ALL
                        // re-reads them and reports any drift.
                        if (secX == this.evteTec$hmColX && secZ == this.evteTec$hmColZ) {
                            if (MaterialBlockColumnFast263.CHECK_ALL) for (int i = 0; i < hms.length; i++) {
                                int hmFresh = hms[i].getFirstAvailable(secX, secZ);
                                if (hmTop[i] != hmFresh)
                                    MaterialBlockColumnFast263.verifyHeightmapMismatch(relativeY, hmTop[i], hmFresh);
                                hmTop[i] = hmFresh;
                            }
                        } else {
                            for (int i = 0; i < hms.length; i++) hmTop[i] = hms[i].getFirstAvailable(secX, secZ);
                            this.evteTec$hmColX = secX;
                            this.evteTec$hmColZ = secZ;
                        }
                        // writes well below the current top are skipped
                        for (int i = 0; i < hms.length; i++) {
                            // Example: with a top of 70, a write at y 68 skips update (68 > 68 is
                            // false) while y 69 calls it; after a successful update the top is
                            // re-read.
                            boolean upd = relativeY > hmTop[i] - 2
                                    && hms[i].update(secX, relativeY, secZ, state);
                            if (upd) hmTop[i] = hms[i].getFirstAvailable(secX, secZ);
                        }
                        if (MaterialBlockColumnFast263.CHECK_ALL) {
                            for (int i = 0; i < hms.length; i++) {
                                int hmFresh = hms[i].getFirstAvailable(secX, secZ);
                                if (hmTop[i] != hmFresh)
                                    MaterialBlockColumnFast263.verifyHeightmapMismatch(relativeY, hmTop[i], hmFresh);
                                hmTop[i] = hmFresh;
                            }
                        }
                        return;
                    }
                }
                // air into an all-air section changes nothing
                if (sec.hasOnlyAir() && state.is(Blocks.AIR)) {
                    return;
                }
                BlockState prevState = sec.setBlockState(secX, secY, secZ, state);
                // A uniform section or a changed data object (palette resize) means the cached
                // layout no longer matches, so the section is re-cached. Without
                // PalettedContainerFast the raw cache is already null, so only the uniform case
                // matters.
                if (evteTec$cachedUniform != null
                        || (PalettedContainerFast.OK
                        && PalettedContainerFast.dataOf(evteTec$cachedStates) != evteTec$cachedData)) {
                    // the section layout may have changed: refresh the cache
                    evteTec$cacheSection(sec, iSecIdx, relativeY & ~15);
                }
                // Heightmaps are only touched when the cell actually changed; the rule is the same
                // as on the raw path, with writes at or below top - 2 skipped.
                if (prevState != state) {
                    int[] hmTop = this.evteTec$hmTop;
                    if (secX == this.evteTec$hmColX && secZ == this.evteTec$hmColZ) {
                        if (MaterialBlockColumnFast263.CHECK_ALL) for (int i = 0; i < hms.length; i++) {
                            int hmFresh = hms[i].getFirstAvailable(secX, secZ);
                            if (hmTop[i] != hmFresh)
                                MaterialBlockColumnFast263.verifyHeightmapMismatch(relativeY, hmTop[i], hmFresh);
                            hmTop[i] = hmFresh;
                        }
                    } else {
                        for (int i = 0; i < hms.length; i++) hmTop[i] = hms[i].getFirstAvailable(secX, secZ);
                        this.evteTec$hmColX = secX;
                        this.evteTec$hmColZ = secZ;
                    }
                    for (int i = 0; i < hms.length; i++) {
                        if (relativeY <= hmTop[i] - 2
                                || !hms[i].update(secX, relativeY, secZ, state)) continue;
                        hmTop[i] = hms[i].getFirstAvailable(secX, secZ);
                    }
                    if (MaterialBlockColumnFast263.CHECK_ALL) for (int i = 0; i < hms.length; i++) {
                        int hmFresh = hms[i].getFirstAvailable(secX, secZ);
                        if (hmTop[i] != hmFresh)
                            MaterialBlockColumnFast263.verifyHeightmapMismatch(relativeY, hmTop[i], hmFresh);
                        hmTop[i] = hmFresh;
                    }
                }
                return;
            }
        }
        // the original write bypasses our caches: drop them
        evteTec$cachedBaseY = Integer.MIN_VALUE;
        evteTec$cachedSecIdx = Integer.MIN_VALUE;
        evteTec$cachedUniform = null;
        evteTec$cachedRaw4 = null;
        evteTec$hmColX = Integer.MIN_VALUE;
        evteTec$hmColZ = Integer.MIN_VALUE;
        original.call(relativeY, state);
    }
}
