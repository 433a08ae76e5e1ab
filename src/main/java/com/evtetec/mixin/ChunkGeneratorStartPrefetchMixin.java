package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.StartPrefetcher;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Serves structure starts for a chunk from {@link StartPrefetcher}'s prefetched results instead of
 * running {@code createStructures}.
 *
 * <p>Only for a {@code ProtoChunk} without starts, with {@code OmgOpt.structureStartPrefetch} on,
 * a usable prefetcher, and not on the prefetcher's own helper thread. When nothing was prefetched
 * (or the prefetch failed, which switches the prefetcher off) the original method runs. Some served
 * chunks are picked as referees: the original runs anyway and its result is compared with the
 * prefetched one. Otherwise the prefetched starts are transplanted into the chunk.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorStartPrefetchMixin {

    @WrapMethod(method = "createStructures", require = 0)
    private void evteTec$startPrefetch(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                             StructureManager structureManager, ChunkAccess chunk,
                                             StructureTemplateManager structureTemplateManager,
                                             ResourceKey<Level> levelKey,
                                             Operation<Void> original) {
        // A chunk that already has starts, or a call from the prefetcher's helper thread, runs the
        // original so the prefetcher never serves its own work or overwrites existing starts.
        if (!OmgOpt.structureStartPrefetch || !StartPrefetcher.usable() || StartPrefetcher.isHelper()
                || !(chunk instanceof ProtoChunk) || !chunk.getAllStarts().isEmpty()) {
            original.call(registryAccess, structureState, structureManager, chunk, structureTemplateManager, levelKey);
            return;
        }

        Map<Structure, StructureStart> stored;
        try {
            stored = StartPrefetcher.before(
                    (ChunkGenerator) (Object) this, registryAccess, structureState, structureManager,
                    chunk, structureTemplateManager, levelKey);
        } catch (Throwable t) {
            // A prefetcher failure disables it and falls back to the original method.
            StartPrefetcher.switchOff(t.toString());
            // After switching off, usable() keeps later chunks on the original path.
            stored = null;
        }
        if (stored == null) {
            original.call(registryAccess, structureState, structureManager, chunk, structureTemplateManager, levelKey);
            // Recorded after the original fills the chunk, so the prefetcher knows this chunk is
            // done either way.
            StartPrefetcher.noteKnown(structureState, chunk);
            return;
        }

        if (StartPrefetcher.takeReferee()) {
            // A referee chunk keeps the starts from the original run; the prefetched map is only
            // compared, never transplanted.
            original.call(registryAccess, structureState, structureManager, chunk, structureTemplateManager, levelKey);
            StartPrefetcher.compare(chunk, stored);
            StartPrefetcher.noteKnown(structureState, chunk);
            return;
        }

        // Only this path skips createStructures, relying on the prefetched starts matching what it
        // would have made.
        StartPrefetcher.transplant(structureManager, chunk, stored);
        StartPrefetcher.noteKnown(structureState, chunk);
    }
}
