/*
 * Wraps BiomeManager.getBiome(BlockPos) so that BiomeUniformQuart262 can answer it directly. The
 * constructor hook marks managers built on a WorldGenRegion or ChunkAccess and takes an id from
 * nextId. Each call obtains a scratch through scratchFor and caches it on the manager. A non-null
 * result from tryUniform is returned, after verify compares it with the game's answer when
 * needsCheck asks for that. A null result, an ineligible manager, or any throwable leads to the
 * game's lookup.
 */
package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.BiomeUniformQuart262;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fast-returns {@code BiomeManager.getBiome(BlockPos)} when {@link BiomeUniformQuart262} finds the
 * biome uniform around the position; otherwise, or on any failure, the game's lookup runs.
 * Applies to managers whose source is a WorldGenRegion or a ChunkAccess.
 */
@Mixin(value = BiomeManager.class, priority = 1500)
public abstract class BiomeUniformQuart262Mixin {

    /**
     * This is the source passed to tryUniform.
     */
    @Shadow
    @Final
    private BiomeManager.NoiseBiomeSource noiseBiomeSource;

    @Unique
    private boolean evteTec$quartEligible;

    @Unique
    private long evteTec$quartId;

    /**
     * Replaced on every call by whatever scratchFor returns for this manager's id.
     */
    @Unique
    private BiomeUniformQuart262.Scratch evteTec$quartScratch;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void evteTec$quartInit(BiomeManager.NoiseBiomeSource source, long seed, CallbackInfo ci) {
        if (source instanceof WorldGenRegion || source instanceof ChunkAccess) {
            evteTec$quartEligible = true;
            evteTec$quartId = BiomeUniformQuart262.nextId();
        }
    }

    @WrapMethod(method = "getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;", require = 0)
    private Holder<Biome> evteTec$uniformQuart(BlockPos pos, Operation<Holder<Biome>> original) {
        if (!evteTec$quartEligible || !BiomeUniformQuart262.usable()) {
            return original.call(pos);
        }
        try {
            BiomeUniformQuart262.Scratch s =
                BiomeUniformQuart262.scratchFor(evteTec$quartScratch, evteTec$quartId);
            evteTec$quartScratch = s;
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            Holder<Biome> u = BiomeUniformQuart262.tryUniform(s, noiseBiomeSource, x, y, z);
            // A null result means no uniform biome was found, so the game decides.
            if (u == null) {
                return original.call(pos);
            }
            if (!BiomeUniformQuart262.needsCheck(s)) {
                return u;
            }
            // Both holders go to verify, and its result is returned.
            return BiomeUniformQuart262.verify(u, original.call(pos), x, y, z);
        } catch (Throwable t) {
            // failOpen receives the throwable before the game's lookup runs.
            BiomeUniformQuart262.failOpen(t);
            return original.call(pos);
        }
    }
}
