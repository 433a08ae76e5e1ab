package com.evtetec.stamping;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Fast path for block placement into a {@link WorldGenRegion}: the chunk and section of the last
 * placed block are cached per thread, a block already in the wanted state is skipped, and the rest
 * go straight to the chunk. Blocks with a block entity, other levels and missing chunks take the
 * original call.
 */
public class PalettedStampingHelper {

    // Per-thread cache of the last chunk and section. It is keyed by the exact
    // ServerLevelAccessor the caller passed in, so a cached chunk is only reused for that same
    // level object.
    private static final class ThreadChunkCache {
        /**
         * Null until the first call, so the level check fails and the first call always fetches a
         * chunk.
         */
        ServerLevelAccessor lastLevel;
        /**
         * MIN_VALUE cannot equal a real chunk coordinate, so an empty cache never matches.
         */
        int lastChunkX = Integer.MIN_VALUE, lastChunkZ = Integer.MIN_VALUE;
        ChunkAccess lastChunk;
        int lastSectionY = Integer.MIN_VALUE;
        LevelChunkSection lastSection;
    }

    private static final ThreadLocal<ThreadChunkCache> CACHE = ThreadLocal.withInitial(ThreadChunkCache::new);

    public static boolean fastSetBlock(ServerLevelAccessor level, BlockPos pos, BlockState state, int flags,
                                       Operation<Boolean> original) {
        if (!(level instanceof WorldGenRegion)) {
            return original.call(level, pos, state, flags);
        }
        if (state.hasBlockEntity()) {
            return original.call(level, pos, state, flags);
        }
        if (!((WorldGenRegion) level).ensureCanWrite(pos)) {
            return original.call(level, pos, state, flags);
        }

        // Arithmetic shift floors toward negative infinity: x = -1 gives chunk -1, not 0.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        int sy = pos.getY() >> 4;

        ThreadChunkCache cache = CACHE.get();

        ChunkAccess chunk;
        // Level identity is checked along with the coordinates because the same chunk coordinates
        // name a different chunk in another region.
        if (cache.lastLevel == level && cache.lastChunkX == cx && cache.lastChunkZ == cz && cache.lastChunk != null) {
            chunk = cache.lastChunk;
        } else {
            chunk = ((WorldGenRegion) level).getChunk(pos);
            cache.lastLevel = level;
            cache.lastChunkX = cx;
            cache.lastChunkZ = cz;
            cache.lastChunk = chunk;
            // A new chunk invalidates the cached section, since the old section belongs to the old
            // chunk.
            cache.lastSectionY = Integer.MIN_VALUE;
            cache.lastSection = null;
        }

        if (chunk == null) {
            return original.call(level, pos, state, flags);
        }

        LevelChunkSection section;
        // The section cache is only valid for the current chunk; the chunk branch above resets it
        // whenever the chunk changes.
        if (cache.lastSectionY == sy && cache.lastSection != null) {
            section = cache.lastSection;
        } else {
            int secIdx = chunk.getSectionIndexFromSectionY(sy);
            LevelChunkSection[] sections = chunk.getSections();
            // Sections outside the chunk's height range are left out of the cache and fall through
            // to the chunk.
            if (secIdx >= 0 && secIdx < sections.length) {
                section = sections[secIdx];
                cache.lastSectionY = sy;
                cache.lastSection = section;
            } else {
                section = null;
            }
        }

        // Without a section the unchanged-state check is skipped and the chunk decides.
        if (section != null) {
            // Masking with 15 keeps the position within the section, and stays non-negative for
            // negative coordinates, e.g. x = -1 gives 15.
            int lx = pos.getX() & 15;
            int ly = pos.getY() & 15;
            int lz = pos.getZ() & 15;
            BlockState oldState = section.getBlockState(lx, ly, lz);
            // Different air states count as equal, so replacing one kind of air with another is
            // skipped and reported as done.
            if (state == oldState || (state.isAir() && oldState.isAir())) {
                return true;
            }
        }

        // The chunk is written directly, so the region's own setBlock handling, including the
        // flags it would act on, is bypassed; the result is always reported as true.
        chunk.setBlockState(pos, state, flags);
        return true;
    }
}
