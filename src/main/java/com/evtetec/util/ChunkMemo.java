package com.evtetec.util;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A remembered chunk together with its coordinates and the status it was reached at.
 */
public record ChunkMemo(int x, int z, ChunkStatus status, ChunkAccess chunk) { }
