/*
 * Takes over the target's volume sampling while DensityBufferOps is active. The left child fills
 * the caller's buffer, the right child fills a buffer borrowed from ctx, and DensityBufferOps.min
 * combines the two into buf. When DensityBufferOps asks for a check, the original is rerun into a
 * scratch buffer and compared; when inactive, only the original runs.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.DensityBufferOps;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** {@code min}: both samplers sampled into buffers and combined in place. */
@Mixin(targets = "net/minecraft/world/level/levelgen/densityfunction/op/BinaryFunction$MinSampler")
public abstract class BinaryMinFastMixin {

	/**
	 * Shadows of the target's own children, so the fast path samples the same two samplers the
	 * original uses.
	 */
	@Shadow @Final private DensitySampler left;
	@Shadow @Final private DensitySampler right;

	/**
	 * With require = 0, a missing method with this descriptor is not an error; the target keeps
	 * its own sampling.
	 */
	@WrapMethod(method = "sampleVolume(Lnet/minecraft/world/level/levelgen/densityfunction/SamplerContext;Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;)V", require = 0)
	private void evteTec$minFast(final SamplerContext ctx, final DensityBuffer buf,
	                                  final DensityVolume vol, final Operation<Void> original) {
		// Even when inactive, buf must still be filled, so the original gets the caller's
		// arguments and the check is skipped.
		if (!DensityBufferOps.active()) {
			original.call(ctx, buf, vol);
			return;
		}
		// Same shape as add: left into buf, right into a scoped buffer, then combine.
		left.sampleVolume(ctx, buf, vol);
		// Try-with-resources returns the borrowed buffer to ctx even if sampling or min throws.
		// For example, 0.2 from left and 0.7 from right at one cell leave 0.2 in buf.
		try (ScopedDensityBuffer rightBuf = ctx.acquireBuffer(vol)) {
			right.sampleVolume(ctx, rightBuf, vol);
			DensityBufferOps.min(buf, rightBuf);
		}

		// Sampled check: rerun the original into a scratch buffer and compare.
		if (DensityBufferOps.recordAndShouldCheck()) {
			// The rerun goes into scratch so the fast result in buf survives for both verify and
			// the caller.
			try (ScopedDensityBuffer ref = ctx.acquireBuffer(vol)) {
				original.call(ctx, ref, vol);
				DensityBufferOps.verify("min", buf, ref);
			}
		}
	}
}
