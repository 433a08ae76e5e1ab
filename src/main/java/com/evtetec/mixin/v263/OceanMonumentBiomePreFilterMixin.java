/*
 * Runs before OceanMonumentStructure.findGenerationPoint and samples the noise biome at the center
 * and the eight corners of a quart-cell box around the candidate. The candidate is rejected with
 * an empty result as soon as one sample lies outside REQUIRED_OCEAN_MONUMENT_SURROUNDING. If
 * ResolverGuard.defaultRegion does not accept the resolver, or all nine samples pass, no value is
 * set and the original method runs. Static atomic counters track calls, rejections, probes and
 * skipped cells, and are logged now and then.
 */
package com.evtetec.mixin.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.v263.ResolverGuard;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OceanMonumentStructure.class)
public class OceanMonumentBiomePreFilterMixin {

    private static final int R = 29; // half-size in blocks of the box whose biomes are checked

    private static final int MAX_PROBES = 9;

    private static final AtomicLong evteTec$c13Calls = new AtomicLong();
    private static final AtomicLong evteTec$c13ShortCircuited = new AtomicLong();
    private static final AtomicLong evteTec$c13Probes = new AtomicLong();
    private static final AtomicLong evteTec$c13CellsAvoided = new AtomicLong();
    /**
     * Starting at -2000 means the rate-limit check alone would allow the first log at once; the
     * calls < 2 check delays it to the second call.
     */
    private static final AtomicLong evteTec$c13LastLogged = new AtomicLong(-2000L);

    @Inject(method = "findGenerationPoint(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void evteTec$oceanMonumentBiomePreFilter(Structure.GenerationContext context, CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        evteTec$c13Calls.incrementAndGet();
        BiomeResolver resolver = context.biomeResolver();
        // only the default resolver is handled
        if (!ResolverGuard.defaultRegion(resolver)) return;
        int seaLevel = context.chunkGenerator().getSeaLevel();
        // Block offset 9 inside the candidate chunk is the center of the sampled box.
        int originX = context.chunkPos().getBlockX(9);
        int originZ = context.chunkPos().getBlockZ(9);
        // Block to quart is a right shift by 2. For example, with originX = 9: minX = -20 >> 2 =
        // -5 and maxX = 38 >> 2 = 9, which gives 15 cells. With seaLevel 63, Y spans 8 to 23,
        // which gives 16 cells, so totalCells = 15 * 16 * 15 = 3600.
        int minX = QuartPos.fromBlock(originX - R);
        int maxX = QuartPos.fromBlock(originX + R);
        int minY = QuartPos.fromBlock(seaLevel - R);
        int maxY = QuartPos.fromBlock(seaLevel + R);
        int minZ = QuartPos.fromBlock(originZ - R);
        int maxZ = QuartPos.fromBlock(originZ + R);
        int cellsX = maxX - minX + 1, cellsY = maxY - minY + 1, cellsZ = maxZ - minZ + 1;
        // Widened to long before multiplying so the product cannot overflow int.
        long totalCells = (long) cellsX * cellsY * cellsZ;
        int probes = 0;
        // probe the center first, then the 8 corners; any miss rejects the candidate early
        int cx = (minX + maxX) >> 1, cy = (minY + maxY) >> 1, cz = (minZ + maxZ) >> 1;
        // A center miss is recorded as exactly one probe.
        if (evteTec$c13Fails(resolver, cx, cy, cz)) { probes = 1; evteTec$c13Finish(cir, probes, totalCells); return; }
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose min or max on X, Y and Z, so i = 0 through 7 covers all
            // eight corners once.
            int qx = (i & 1) == 0 ? minX : maxX, qy = (i & 2) == 0 ? minY : maxY, qz = (i & 4) == 0 ? minZ : maxZ;
            probes++;
            if (evteTec$c13Fails(resolver, qx, qy, qz)) { evteTec$c13Finish(cir, probes, totalCells); return; }
        }
        // All corners passed, so no return value is set and the original search runs; the probe
        // count is still recorded.
        evteTec$c13Probes.addAndGet(probes);
        evteTec$c13Log();
    }

    // true when the biome at this quart position is not allowed around an ocean monument
    private static boolean evteTec$c13Fails(BiomeResolver resolver, int qx, int qy, int qz) {
        Holder<Biome> biome = resolver.getNoiseBiome(qx, qy, qz);
        return !biome.is(BiomeTags.REQUIRED_OCEAN_MONUMENT_SURROUNDING);
    }

    // rejects the candidate and records the statistics
    private static void evteTec$c13Finish(CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir, int probes, long totalCells) {
        cir.setReturnValue(Optional.empty());
        evteTec$c13ShortCircuited.incrementAndGet();
        evteTec$c13Probes.addAndGet(probes);
        // Max with 0 keeps the avoided-cell total from decreasing.
        evteTec$c13CellsAvoided.addAndGet(Math.max(0, totalCells - probes));
        evteTec$c13Log();
    }

    private static void evteTec$c13Log() {
        long calls = evteTec$c13Calls.get();
        if (calls < 2L || calls <= evteTec$c13LastLogged.get() + 2000L) return; // log at most every 2000 calls
        // The compare-and-set lets only one of several threads crossing the same threshold write
        // the log; the others return without logging.
        if (!evteTec$c13LastLogged.compareAndSet(evteTec$c13LastLogged.get(), calls)) return;
        long sc = evteTec$c13ShortCircuited.get();
        long pr = evteTec$c13Probes.get();
        // The percentage is rounded to a whole number, and probes per call is shown to one decimal
        // place.
        EvteTecOptimization.LOGGER.info("[Structure OMG C13] {} candidates, {} short-circuited ({}%), {} probes ({} per call), {} climate cells avoided",
                calls, sc, Math.round(sc * 100.0 / calls), pr, String.format("%.1f", calls == 0 ? 0.0 : (double) pr / calls), evteTec$c13CellsAvoided.get());
    }
}
