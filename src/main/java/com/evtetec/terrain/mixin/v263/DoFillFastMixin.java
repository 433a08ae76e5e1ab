/*
 * Decides on each doFill call between DoFillFast and the stock fill; the settings holder is read
 * fresh on every call, so the density function and default block come from the generator's current
 * settings value.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.DoFillFast;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Hands {@code NoiseBasedChunkGenerator.doFill} to {@link DoFillFast} when it is usable,
 * passing the final density function, the default block and the original fill as fallback.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class DoFillFastMixin {

    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    @WrapMethod(method = "doFill(Lnet/minecraft/world/level/levelgen/NoiseChunk;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            require = 0)
    private void evteTec$doFill(NoiseChunk nc, ChunkAccess chunk, Operation<Void> orig) {
        // When DoFillFast is not usable, nothing from the settings is read and the original fill
        // runs as-is.
        if (!DoFillFast.usable()) {
            orig.call(nc, chunk);
            return;
        }
        var s = this.settings.value();
        // The lambda captures nc and chunk so DoFillFast can rerun the original fill for this same
        // chunk as its fallback.
        DoFillFast.fill(nc, chunk, s.noiseRouter().finalDensity(), s.defaultBlock(),
                () -> orig.call(nc, chunk));
    }
}
