package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.roguelike.IncompleteLevelChunk;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Turns the {@code Level.getChunk(int, int)} call in Roguelike's
 * {@code WorldEditor.surroundingChunksLoaded} into a non-blocking probe: a chunk already in
 * memory is returned via {@code getChunkNow}; otherwise an {@link IncompleteLevelChunk}
 * placeholder is returned instead of loading the chunk.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/editor/WorldEditor", remap = false)
public abstract class RoguelikeChunkGuardMixin {

    @WrapOperation(
            method = "surroundingChunksLoaded(Lcom/greymerk/roguelike/editor/Coord;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getChunk(II)Lnet/minecraft/world/level/chunk/LevelChunk;",
                    remap = true),
            require = 0)
    private LevelChunk evteTec$nonBlockingProbe(Level instance, int chunkX, int chunkZ,
            Operation<LevelChunk> original) {
        // getChunkNow returns only a chunk already in memory and never triggers a load, so this
        // probe does not block the tick.
        LevelChunk now = instance.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (now != null) {
            return now;
        }
        // Not loaded: return a placeholder chunk instead of loading it.
        return new IncompleteLevelChunk(instance, new ChunkPos(chunkX, chunkZ),
                evteTec$getFallbackBiome(instance));
    }

    /**
     * Biome for the placeholder chunk: PLAINS, or the level's uncached noise biome at the origin
     * if the registry lookup fails.
     */
    @Unique
    private static Holder<Biome> evteTec$getFallbackBiome(Level level) {
        try {
            return level.registryAccess().lookupOrThrow(Registries.BIOME)
                    .getOrThrow(Biomes.PLAINS);
        } catch (Throwable t) {
            // Used only if the PLAINS lookup throws; samples the noise biome at the origin.
            return level.getUncachedNoiseBiome(0, 0, 0);
        }
    }
}
