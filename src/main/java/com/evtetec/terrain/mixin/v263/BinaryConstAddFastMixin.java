/*
 * Takes over the target's volume sampling while DensityBufferOps is active. The left child fills
 * the caller's buffer and DensityBufferOps.constAdd then shifts every value by the constant right.
 * On calls that DensityBufferOps selects, the original is rerun into a scratch buffer and
 * compared; when inactive, only the original runs.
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

/** {@code +const}: one child sample shifted in place. */
@Mixin(targets = "net/minecraft/world/level/levelgen/densityfunction/op/BinaryFunction$ConstAddSampler")
public abstract class BinaryConstAddFastMixin {

	@Shadow @Final private DensitySampler left;
	/**
	 * The constant operand, a float shadowed from the target instead of a second child sampler.
	 */
	@Shadow @Final private float right;

	@WrapMethod(method = "sampleVolume(Lnet/minecraft/world/level/levelgen/densityfunction/SamplerContext;Lnet/minecraft/world/level/levelgen/densityfunction/DensityBuffer;Lnet/minecraft/world/level/levelgen/densityfunction/DensityVolume;)V", require = 0)
	private void evteTec$constAddFast(final SamplerContext ctx, final DensityBuffer buf,
	                                       final DensityVolume vol, final Operation<Void> original) {
		// When inactive, the original fills buf on its own and no comparison is made.
		if (!DensityBufferOps.active()) {
			original.call(ctx, buf, vol);
			return;
		}
		// left samples straight into buf: no scoped buffer of our own.
		left.sampleVolume(ctx, buf, vol);
		// The shift works on buf in place after left has filled it. For example, a left value of
		// 0.25 with right equal to 1.0 becomes 1.25.
		DensityBufferOps.constAdd(buf, right);

		// Sampled check: rerun the original into a scratch buffer and compare.
		if (DensityBufferOps.recordAndShouldCheck()) {
			// The reference needs its own buffer, because buf already holds the shifted result the
			// caller keeps.
			try (ScopedDensityBuffer ref = ctx.acquireBuffer(vol)) {
				original.call(ctx, ref, vol);
				DensityBufferOps.verify("constAdd", buf, ref);
			}
		}
	}
}
