/*
 * Decides whether a surface-step structure candidate can be dropped because no biome sampled in
 * its chunk passes the candidate's valid-biome test. The distinct biomes of the chunk are sampled
 * once and kept in a per-thread cache keyed by chunk and biome source, so later candidates of the
 * same chunk on that thread only run the test. Any missing input, an overflowing biome list or any
 * thrown error leaves the candidate to the game.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Skips surface structure candidates when none of the chunk's sampled biomes is valid for them. */
public final class StructureBiomePreFilter {

	private static final String MODE = System.getProperty(
			"structure_omg_optimization.structure_biome_prefilter", "off");
	/**
	 * Any value other than "off" enables the filter; "chunk" samples every quart height, and every
	 * other value uses the fixed height table.
	 */
	private static final boolean ENABLED = !"off".equals(MODE);
	private static final boolean EXACT = "chunk".equals(MODE);
	private static final LongAdder TOTAL_CANDIDATES = new LongAdder();
	private static final LongAdder SKIPPED_CANDIDATES = new LongAdder();
	private static volatile long reportedAt = 0;

	// Quart offsets inside the chunk, and the quart heights sampled outside the "chunk" mode.
	private static final int[] OFFSET_X = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
	/**
	 * Entry i pairs with OFFSET_X[i] and OFFSET_Z[i], so each of the 16 quart columns is sampled
	 * once, at one of four heights in turn.
	 */
	private static final int[] QY = {16, 24, 36, 52, 16, 24, 36, 52, 16, 24, 36, 52, 16, 24, 36, 52};
	private static final int[] OFFSET_Z = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};

	/**
	 * Kept per thread, so it is filled and read without locking; it holds only the chunk sampled
	 * last.
	 */
	private static final class ChunkBiomes {
		long chunkKey = Long.MIN_VALUE;
		Object biomeSource;
		final Holder<Biome>[] biomes = new Holder[256];
		int count = 0;
		boolean overflow;

		/**
		 * Duplicates are found by reference identity. Past 256 distinct biomes the list is
		 * incomplete, and overflow stops any skip for the chunk.
		 */
		void add(Holder<Biome> biome) {
			for (int i = 0; i < count; i++) {
				if (biomes[i] == biome) return;
			}
			if (count < biomes.length) biomes[count++] = biome;
			else overflow = true;
		}
	}

	private static final ThreadLocal<ChunkBiomes> LOCAL_BIOMES = ThreadLocal.withInitial(ChunkBiomes::new);

	private StructureBiomePreFilter() {
	}

	public static boolean shouldSkip(Structure structure, Structure.GenerationContext context) {
		if (!ENABLED) return false;
		try {
			if (structure.step() != GenerationStep.Decoration.SURFACE_STRUCTURES) return false;

			ChunkPos chunkPos = context.chunkPos();
			if (chunkPos == null) return false;

			BiomeSource biomeSource = context.chunkGenerator() != null ? context.chunkGenerator().getBiomeSource() : null;
			RandomState randomState = context.randomState();
			Climate.Sampler sampler = randomState != null ? randomState.sampler() : null;
			Predicate<Holder<Biome>> validBiome = context.validBiome();

			// Anything missing: leave the candidate to the game.
			if (biomeSource == null || sampler == null || validBiome == null) return false;

			TOTAL_CANDIDATES.increment();
			final long chunkKey = chunkPos.pack();
			ChunkBiomes cached = LOCAL_BIOMES.get();
			// A hit needs the same chunk and the same BiomeSource instance; count > 0 also rejects
			// the untouched initial cache.
			if (cached.chunkKey == chunkKey && cached.biomeSource == biomeSource && cached.count > 0) {
				// An incomplete list cannot prove that no valid biome exists, so the game decides.
				if (cached.overflow) return false;
				boolean hasMatch = false;
				for (int i = 0; i < cached.count && !hasMatch; i++) {
					if (validBiome.test(cached.biomes[i])) hasMatch = true;
				}
				if (hasMatch) return false;
				SKIPPED_CANDIDATES.increment();
				return true;
			}

			// Reset before sampling, so a hit always sees the current chunk's list and never a mix
			// with an earlier one.
			cached.chunkKey = chunkKey;
			cached.biomeSource = biomeSource;
			cached.count = 0;
			cached.overflow = false;
			// Shifting by 2 gives the first quart of the chunk: chunk 3 starts at quart 12, and
			// offsets 0–3 cover quarts 12 to 15.
			final int baseQx = chunkPos.x() << 2;
			final int baseQz = chunkPos.z() << 2;

			if (EXACT) {
				LevelHeightAccessor heights = context.heightAccessor();
				int minQy = heights.getMinY() >> 2;
				// The bounds are inclusive; with a minimum Y of -64 the loop starts at quart -16.
				int maxQy = heights.getMaxY() >> 2;
				for (int i = 0; i < OFFSET_X.length; i++) {
					final int qx = baseQx + OFFSET_X[i];
					final int qz = baseQz + OFFSET_Z[i];
					for (int qy = minQy; qy <= maxQy; qy++) {
						cached.add(biomeSource.getNoiseBiome(qx, qy, qz, sampler));
					}
				}
			} else {
				for (int i = 0; i < OFFSET_X.length; i++) {
					cached.add(biomeSource.getNoiseBiome(baseQx + OFFSET_X[i], QY[i], baseQz + OFFSET_Z[i], sampler));
				}
			}

			// Overflow counts as a match, so the chunk is never skipped.
			boolean hasMatch = cached.overflow;
			for (int i = 0; i < cached.count && !hasMatch; i++) {
				if (validBiome.test(cached.biomes[i])) hasMatch = true;
			}

			if (hasMatch) return false;

			SKIPPED_CANDIDATES.increment();
			final long total = TOTAL_CANDIDATES.sum();
			// reportedAt is updated without a lock, so reports come roughly every 1000 candidates.
			// The percentage uses integer division: 37 skipped of 1000 logs 3.
			if (total >= reportedAt + 1000) {
				reportedAt = total;
				final long skipped = SKIPPED_CANDIDATES.sum();
				EvteTecOptimization.LOGGER.info(
						"[Structure OMG BiomeFilter] {} candidate stubs, {} skipped ({} %), cumulative, mode {}",
						total, skipped, total == 0 ? 0 : (skipped * 100) / total, MODE);
			}
			return true;
		} catch (Throwable t) {
			// On any failure the game decides.
			return false;
		}
	}
}
