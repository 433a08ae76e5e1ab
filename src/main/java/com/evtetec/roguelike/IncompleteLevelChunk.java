/*
 * An empty chunk whose status queries report the lowest stages: EMPTY for both persisted and
 * highest generated status, and INACCESSIBLE for full status, so code checking them treats it as
 * neither generated nor usable.
 */
package com.evtetec.roguelike;

import net.minecraft.core.Holder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Special {@link net.minecraft.world.level.chunk.EmptyLevelChunk} variant that reports
 * {@code EMPTY} chunk status and {@code INACCESSIBLE} full status.
 */
public class IncompleteLevelChunk extends EmptyLevelChunk {
    public IncompleteLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos, biome);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.EMPTY;
    }

    /**
     * Returns EMPTY like getPersistedStatus, so both generation-status queries agree.
     */
    public ChunkStatus getHighestGeneratedStatus() {
        return ChunkStatus.EMPTY;
    }

    @Override
    public FullChunkStatus getFullStatus() {
        // INACCESSIBLE holds whatever the chunk's position or load state.
        return FullChunkStatus.INACCESSIBLE;
    }
}
