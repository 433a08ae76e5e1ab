package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.BiomeUniformQuart263;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link BiomeManager}s backed by a {@code WorldGenRegion} or a {@code ChunkAccess} answer
 * {@code getBiome} from a uniform-quart shortcut. When no uniform answer exists the original
 * lookup runs; when a check is requested the shortcut is verified against the original; any
 * failure reports through {@code failOpen} and falls back to the original lookup.
 */
@Mixin(value = BiomeManager.class, priority = 1500)
public abstract class BiomeUniformQuart263Mixin {

    @Shadow @Final private BiomeResolver noiseBiomeSource;

    /**
     * Set only at construction; managers over any other resolver never use the shortcut.
     */
    @Unique private boolean evteTec$quartEligible;
    @Unique private long evteTec$quartId;
    /**
     * Scratch is created lazily on first getBiome and handed back to scratchFor each call, which
     * may replace it.
     */
    @Unique private BiomeUniformQuart263.Scratch evteTec$quartScratch;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void evteTec$quartInit(BiomeResolver src, long seed, CallbackInfo ci) {
        // Only region- or chunk-backed managers qualify; every other resolver keeps the original
        // lookup.
        if (src instanceof WorldGenRegion || src instanceof ChunkAccess) {
            evteTec$quartEligible = true;
            // Each eligible manager gets its own id, used with the scratch it is paired with.
            evteTec$quartId = BiomeUniformQuart263.nextId();
        }
    }

    @WrapMethod(method = "getBiome(III)Lnet/minecraft/core/Holder;", require = 0)
    private Holder<Biome> evteTec$uniformQuart(int x, int y, int z,
                                                    Operation<Holder<Biome>> orig) {
        // Checked per call, so a shortcut that stops being usable falls straight back to the
        // original.
        if (!evteTec$quartEligible || !BiomeUniformQuart263.usable()) return orig.call(x, y, z);
        try {
            var scratch = BiomeUniformQuart263.scratchFor(evteTec$quartScratch,
                    evteTec$quartId);
            // Stored before tryUniform so a replaced scratch is kept even if the lookup below
            // throws.
            evteTec$quartScratch = scratch;
            Holder<Biome> uniform = BiomeUniformQuart263.tryUniform(scratch, this.noiseBiomeSource,
                    x, y, z);
            // A null result means no uniform answer for this position.
            if (uniform == null) return orig.call(x, y, z);
            if (!BiomeUniformQuart263.needsCheck(scratch)) return uniform;
            // Verification runs the original lookup too, so checked calls cost more than
            // unshortcut ones.
            return BiomeUniformQuart263.verify(uniform, orig.call(x, y, z), x, y, z);
        } catch (Throwable t) {
            BiomeUniformQuart263.failOpen(t);
            return orig.call(x, y, z);
        }
    }
}
