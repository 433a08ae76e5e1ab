package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ocean-monument biome pre-filter: samples the midpoint and the eight corners of the quart box around
 * the monument candidate (29 blocks around the chunk's block 9/9 at sea level) and answers empty as
 * soon as one sample lies outside {@code REQUIRED_OCEAN_MONUMENT_SURROUNDING}; otherwise the normal
 * search runs unchanged. Counters are logged at most once per 2000 candidates.
 */
@Mixin(OceanMonumentStructure.class)
public class OceanMonumentBiomePreFilterMixin {

    /** Surrounding radius in blocks around the candidate position. */
    private static final int SEARCH_RADIUS = 29;
    /** Most probes per candidate: the midpoint plus the eight corners. */
    private static final int MAX_PROBES = 9;

    /**
     * The calls counter feeds the log rate limit and the percentages; it rises once per candidate,
     * whatever the outcome.
     */
    private static final AtomicLong evteTec$c13Calls = new AtomicLong();
    /** Candidates answered empty because a sample lay outside the required biomes. */
    private static final AtomicLong evteTec$c13ShortCircuited = new AtomicLong();
    private static final AtomicLong evteTec$c13Probes = new AtomicLong();
    private static final AtomicLong evteTec$c13CellsAvoided = new AtomicLong();
    /**
     * Starting at -2000 lets the first log fire once the call count passes 1.
     */
    private static final AtomicLong evteTec$c13LastLogged = new AtomicLong(-2000L);
    /**
     * This is never read here.
     */
    private static final int evteTec$buildTag = 6;

    @Inject(
            method = "findGenerationPoint(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;)Ljava/util/Optional;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void evteTec$oceanMonumentBiomePreFilter(
            final Structure.GenerationContext context,
            final CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        evteTec$c13Calls.incrementAndGet();
        final BiomeSource source = context.biomeSource();
        final Climate.Sampler sampler = context.randomState().sampler();
        final int sea = context.chunkGenerator().getSeaLevel();
        // Example: for chunk 3, getBlockX(9) is 57, so X runs from 28 to 86, which is quart 7 to
        // quart 21.
        final int offsetX = context.chunkPos().getBlockX(9);
        final int offsetZ = context.chunkPos().getBlockZ(9);
        final int x0 = QuartPos.fromBlock(offsetX - SEARCH_RADIUS);
        final int x1 = QuartPos.fromBlock(offsetX + SEARCH_RADIUS);
        final int y0 = QuartPos.fromBlock(sea - SEARCH_RADIUS);
        final int y1 = QuartPos.fromBlock(sea + SEARCH_RADIUS);
        final int z0 = QuartPos.fromBlock(offsetZ - SEARCH_RADIUS);
        final int z1 = QuartPos.fromBlock(offsetZ + SEARCH_RADIUS);
        // Continuing the example, 15 quarts along X, with the same along Z and Y, gives 3375 cells
        // when the box lines up.
        final long totalCells = (long) (x1 - x0 + 1) * (z1 - z0 + 1) * (y1 - y0 + 1);
        /* Midpoint first, then the eight corners; any sample outside the required biomes means the
         * candidate cannot be valid. */
        int probed = 0;
        // The midpoint is tested first as the likeliest to fail. Averaging with >> 1 rounds down,
        // so negative coordinates round toward minus infinity.
        if (evteTec$c13Fails(source, sampler, (x0 + x1) >> 1, (y0 + y1) >> 1, (z0 + z1) >> 1)) {
            probed = 1;
            evteTec$c13Finish(cir, probed, totalCells);
            return;
        }
        // Bit 0 of i picks the X end, bit 1 the Y end and bit 2 the Z end, so together the bits
        // cover all eight corners.
        for (int i = 0; i < 8; i++) {
            final int px = (i & 1) == 0 ? x0 : x1;
            final int py = (i & 2) == 0 ? y0 : y1;
            final int pz = (i & 4) == 0 ? z0 : z1;
            probed++;
            if (evteTec$c13Fails(source, sampler, px, py, pz)) {
                evteTec$c13Finish(cir, probed, totalCells);
                return;
            }
        }
        // Every sample passed: the normal search runs.
        evteTec$c13Probes.addAndGet(probed);
        evteTec$c13Log();
    }

    /** Whether the biome at this quart position lies outside the required monument surroundings. */
    private static boolean evteTec$c13Fails(
            final BiomeSource source,
            final Climate.Sampler sampler,
            final int qx,
            final int qy,
            final int qz) {
        final Holder<Biome> biome = source.getNoiseBiome(qx, qy, qz, sampler);
        return !biome.is(BiomeTags.REQUIRED_OCEAN_MONUMENT_SURROUNDING);
    }

    private static void evteTec$c13Finish(
            final CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir,
            final int probed,
            final long totalCells) {
        // Setting the return value cancels the method, so the normal biome search is skipped.
        cir.setReturnValue(Optional.empty());
        evteTec$c13ShortCircuited.incrementAndGet();
        evteTec$c13Probes.addAndGet(probed);
        // This is an estimate of cells not sampled; it is clamped so it never goes negative.
        evteTec$c13CellsAvoided.addAndGet(Math.max(0L, totalCells - probed));
        evteTec$c13Log();
    }

    private static void evteTec$c13Log() {
        final long calls = evteTec$c13Calls.get();
        // The rate limit is rough: the compareAndSet below lets only one thread log per window,
        // and any other thread that loses the race skips its log.
        if (calls < 2 || calls <= evteTec$c13LastLogged.get() + 2000) {
            return;
        }
        // This compares against a freshly read value, so it can still succeed over a concurrent
        // update.
        if (!evteTec$c13LastLogged.compareAndSet(evteTec$c13LastLogged.get(), calls)) {
            return;
        }
        final long sc = evteTec$c13ShortCircuited.get();
        final long probes = evteTec$c13Probes.get();
        EvteTecOptimization.LOGGER.info(
                "[Structure OMG C13] {} candidates, {} short-circuited ({}%), {} probes ({} per call), {} climate cells avoided",
                calls,
                sc,
                Math.round(sc * 100.0 / calls),
                probes,
                String.format("%.1f", calls == 0 ? 0.0 : (double) probes / calls),
                evteTec$c13CellsAvoided.get());
    }
}
