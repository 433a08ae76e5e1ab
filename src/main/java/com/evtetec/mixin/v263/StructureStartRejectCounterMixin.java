package com.evtetec.mixin.v263;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**P14 measurement instrument: counts the generation stubs that reach the biome filter
 * ({@code GenerationContext.isValidBiome}) and how many of them it rejects. This mixin only
 * COUNTS, it changes nothing, not even a return value: it injects at HEAD and RETURN, and
 * writes a cumulative log line per 1000 stubs.
 */
@Mixin(Structure.GenerationContext.class)
public abstract class StructureStartRejectCounterMixin {

	private static final String IS_VALID_BIOME =
			"isValidBiome(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationStub;)Z";

	/**
	 * Counters are static and shared across all levels and threads, and they are never reset.
	 */
	private static final AtomicLong P14_STUBS = new AtomicLong();
	private static final AtomicLong P14_REJECTED = new AtomicLong();
	private static final AtomicLong P14_REPORTED_AT = new AtomicLong();

	@Inject(method = IS_VALID_BIOME, at = @At("HEAD"), require = 0)
	private void evteTec$countStub(
			Structure.GenerationStub stub,
			CallbackInfoReturnable<Boolean> cir
	) {
		long stubs = P14_STUBS.incrementAndGet();
		long rejected = P14_REJECTED.get();
		// The read, compare and set are not atomic, so two threads may both log at the same mark
		// or a mark may move slightly; only the log is affected.
		if (stubs >= P14_REPORTED_AT.get() + 1000) {
			P14_REPORTED_AT.set(stubs);
			// The rejected count is read before this stub's own result, so it can be one behind.
			EvteTecOptimization.LOGGER.info(
					"[Structure OMG P14] {} stubs, {} rejected ({} %), cumulative",
					stubs, rejected, stubs == 0 ? 0 : rejected * 100 / stubs
			);
		}
	}

	@Inject(method = IS_VALID_BIOME, at = @At("RETURN"), require = 0)
	private void evteTec$countRejected(
			Structure.GenerationStub stub,
			CallbackInfoReturnable<Boolean> cir
	) {
		// Only a false return counts as rejected; the HEAD hook has already counted this stub.
		if (Boolean.FALSE.equals(cir.getReturnValue())) {
			long rejected = P14_REJECTED.incrementAndGet();
			long stubs = P14_STUBS.get();
			// report from the rejected side too
			if (stubs >= P14_REPORTED_AT.get() + 1000) {
				P14_REPORTED_AT.set(stubs);
				EvteTecOptimization.LOGGER.info(
						"[Structure OMG P14] {} stubs, {} rejected ({} %), cumulative",
						stubs, rejected, rejected * 100 / stubs
				);
			}
		}
	}
}
