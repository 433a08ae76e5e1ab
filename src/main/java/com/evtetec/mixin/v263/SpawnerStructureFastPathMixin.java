package com.evtetec.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**Fast path for {@code NaturalSpawner.mobsAt}: the generator's {@code getMobsAt} runs a
 * structure query at the position. When the already-loaded chunk holds no structure
 * reference at all, the spawn list is taken straight from the biome's natural mob spawns
 * and the structure query is skipped.
 */
@Mixin(NaturalSpawner.class)
public abstract class SpawnerStructureFastPathMixin {

	/**
	 * Volatile so that, across threads, the failure warning is normally written only once; two
	 * threads failing together may each log it.
	 */
	@Unique
	private static volatile boolean evteTec$warned;

	/** Pre-conditions for the fast path:
	 *  - only {@code NoiseBasedChunkGenerator} and {@code FlatLevelSource} exactly; every
	 *    other generator, subclasses too, passes through untouched;
	 *  - only a {@code ServerLevel}, and only a chunk that is already loaded
	 *    ({@code getChunkNow} returning null passes through);
	 *  - not in the Nether.
	 * With verification on, the game's own result is returned and compared. */
	@WrapOperation(
			method = "mobsAt",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;getMobsAt"
							+ "(Lnet/minecraft/world/level/Level;"
							+ "Lnet/minecraft/world/level/StructureManager;"
							+ "Lnet/minecraft/world/entity/MobCategory;"
							+ "Lnet/minecraft/core/BlockPos;)"
							+ "Lnet/minecraft/util/random/WeightedList;"
			),
			require = 0
	)
	private static WeightedList<MobSpawnSettings.SpawnerData> evteTec$fastPathGeneratorMobs263(
			final ChunkGenerator generator,
			final Level level,
			final StructureManager structureManager,
			final MobCategory category,
			final BlockPos pos,
			final Operation<WeightedList<MobSpawnSettings.SpawnerData>> original
	) {
		// Exact class checks, not instanceof, so subclasses that may override getMobsAt always go
		// through the game's query.
		if (OmgOpt.spawnerStructureFastpath && pos != null && level instanceof ServerLevel serverLevel
				&& level.dimension() != Level.NETHER
				&& (generator.getClass() == NoiseBasedChunkGenerator.class
				|| generator.getClass() == FlatLevelSource.class)) {
			try {
				// Shifting by 4 divides by 16 rounding toward negative infinity, so x = -1 gives
				// chunk -1, not 0.
				final int cx = pos.getX() >> 4;
				final int cz = pos.getZ() >> 4;
				final ChunkAccess chunk = serverLevel.getChunkSource()
						.getChunkNow(cx, cz);
				// getChunkNow does not load the chunk; an empty reference map means this chunk
				// holds no structure to query.
				if (chunk != null && chunk.getAllReferences().isEmpty()) {
					// no structure in this chunk: the biome's natural mob spawns at the position
					final MobSpawnSettings mobSettings = level
							.environmentAttributes()
							.getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, pos);
					// A null setting falls through to the game's own query below.
					if (mobSettings != null) {
						final WeightedList<MobSpawnSettings.SpawnerData> fast =
								mobSettings.getMobsToSpawn(category);
						if (OmgOpt.spawnerStructureFastpathVerify) {
							final WeightedList<MobSpawnSettings.SpawnerData> real =
									original.call(generator, level, structureManager,
											category, pos);
							OmgOpt.SPAWNER_FASTPATH_VERIFIED.incrementAndGet();
							// The reference check catches the case where both sides are the same
							// list instance; equals handles two distinct but equal lists and
							// nulls.
							if (real != fast && !Objects.equals(real, fast)) {
								OmgOpt.SPAWNER_FASTPATH_MISMATCH.incrementAndGet();
							}
							// With verification on, the fast path only counts, so spawning behaves
							// exactly as the game would.
							return real;
						}
						OmgOpt.SPAWNER_FASTPATH_HITS.incrementAndGet();
						return fast;
					}
				}
			} catch (Throwable t) {
				if (!evteTec$warned) {
					evteTec$warned = true;
					EvteTecOptimization.LOGGER.warn(
							"[Structure OMG] spawner structure fast path failed, the game's own query is used (logged once): {}",
							t.toString());
				}
			}
			// Reached when the chunk has structure references, is not loaded, has no mob setting,
			// or the fast path threw.
			return original.call(generator, level, structureManager, category, pos);
		}
		return original.call(generator, level, structureManager, category, pos);
	}
}
