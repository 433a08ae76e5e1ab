/*
 * Wraps the spawn-state creation in the chunk tick so that, on busy levels, mob-cap counting runs
 * bounded through MobCountBound, and times every such call into OmgOpt counters. Each call decides
 * the mode, records any mode change, arms the bound, runs the game's call, disarms in a finally,
 * then adds the elapsed time.
 */
package com.evtetec.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.v263.MobCountBound;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMobCountBoundMixin {

	@Shadow
	@Final
	private ServerLevel level;

	@Shadow
	public abstract int getLoadedChunksCount();

	/** Wraps the spawn-state creation of the chunk tick. When many chunks are loaded and players
	 * are present, the mob counting is bounded to the players' surroundings (see MobCountBound);
	 * the bound is armed around the call itself and disarmed in the finally. The call is timed
	 * into the OmgOpt counters.
	 */
	@WrapOperation(
			method = "tickChunks(Lnet/minecraft/util/profiling/ProfilerFiller;)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/NaturalSpawner;createState"
							+ "(ILnet/minecraft/server/level/ServerLevel;"
							+ "Lnet/minecraft/world/level/NaturalSpawner$ChunkGetter;"
							+ "Lnet/minecraft/world/level/LocalMobCapCalculator;)"
							+ "Lnet/minecraft/world/level/NaturalSpawner$SpawnState;"
			),
			require = 0
	)
	private NaturalSpawner.SpawnState evteTec$boundMobCount(
			final int spawnableChunkCount,
			final ServerLevel spawnLevel,
			final NaturalSpawner.ChunkGetter chunkGetter,
			final LocalMobCapCalculator calc,
			final Operation<NaturalSpawner.SpawnState> original
	) {
		// The threshold is strict: with a threshold of 1000 and exactly 1000 loaded chunks the
		// count stays unbounded, and a level with no players is never bounded.
		final boolean bounded = OmgOpt.mobCountBound
				&& getLoadedChunksCount() > OmgOpt.mobCountBoundChunks
				&& !level.players().isEmpty();
		// Runs on every call, bounded or not, so the switch back to the game's counting is logged
		// too.
		evteTec$setBounded(bounded);
		// The start time is taken before arming, so the measured time includes arm and disarm.
		final long t0 = System.nanoTime();
		if (bounded) {
			MobCountBound.arm(spawnLevel);
		}
		final NaturalSpawner.SpawnState state;
		try {
			state = original.call(spawnableChunkCount, spawnLevel, chunkGetter, calc);
		} finally {
			// Disarming in the finally keeps an exception from the game's call from leaving later
			// counting bounded; such a call then skips the counters below.
			if (bounded) {
				MobCountBound.disarm();
			}
		}
		final long ns = System.nanoTime() - t0;
		OmgOpt.MOBCOUNT_CALLS.incrementAndGet();
		OmgOpt.MOBCOUNT_NANOS.addAndGet(ns);
		OmgOpt.noteMobCountMax(ns);
		if (bounded) {
			OmgOpt.MOBCOUNT_BOUNDED_TICKS.incrementAndGet();
		}
		return state;
	}

	/**
	 * Starts false, so the first unbounded call logs nothing and the first bounded one logs.
	 */
	@Unique
	private boolean evteTec$bounded;

	@Unique
	private void evteTec$setBounded(final boolean on) {
		// Only a change of mode is logged, not each tick.
		if (on != evteTec$bounded) {
			evteTec$bounded = on;
			EvteTecOptimization.LOGGER.info(
					"[Structure OMG] mob-cap counting {} ({} chunks loaded, threshold {}, distance {} blocks)",
					on ? "BOUNDED to the players' surroundings" : "back to vanilla (all entities)",
					getLoadedChunksCount(),
					OmgOpt.mobCountBoundChunks,
					OmgOpt.mobCountBoundDistance
			);
		}
	}
}
