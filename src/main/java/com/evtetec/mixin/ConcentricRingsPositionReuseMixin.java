package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.RandomStateRingInfo;
import com.evtetec.cache.RingDiskCache;
import com.evtetec.heightmap.RingPositionsMemo;
import com.evtetec.opt.StructureCompat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ring-position reuse across worlds.
 *
 * <p>{@link ChunkGeneratorStructureState#generateRingPositions} runs the search
 * that produces the concentric-ring (stronghold) chunk positions. It runs per
 * {@link ChunkGeneratorStructureState}, so equivalent worlds would repeat the
 * same search. The result is keyed by the placement and the inputs
 * {@link RingPositionsMemo#keyFor} encodes, so:
 * <ol>
 *   <li><b>HEAD</b>: if a {@link CompletableFuture} already exists for an
 *       equivalent key, we return that future and cancel - the search never
 *       runs. Otherwise a matching disk entry may be returned instead.</li>
 *   <li><b>RETURN</b>: we publish the (in-flight) future for later equivalent
 *       worlds and hand the result to the disk cache.</li>
 * </ol>
 */
@Mixin(ChunkGeneratorStructureState.class)
public abstract class ConcentricRingsPositionReuseMixin {

    /**
     * Descriptor of the vanilla method both injectors target; it must match the holder and
     * placement parameters and the future return exactly, or the injections never apply.
     */
    private static final String GENERATE_RING_POSITIONS =
            "generateRingPositions(Lnet/minecraft/core/Holder;"
                    + "Lnet/minecraft/world/level/levelgen/structure/placement/ConcentricRingsStructurePlacement;)"
                    + "Ljava/util/concurrent/CompletableFuture;";

    /**
     * Shadowed vanilla state that feeds both the in-memory key and the disk fingerprint, so
     * equivalent worlds get equal keys.
     */
    @Shadow private BiomeSource biomeSource;
    @Shadow private long concentricRingsSeed;
    @Shadow private RandomState randomState;

    /** In-memory key for this placement, or null when reuse is disabled or no key can be made. */
    private RingPositionsMemo.RingKey key(final ConcentricRingsStructurePlacement p) {
        // Returning null here makes both injectors skip the memory layer and leave vanilla
        // behaviour intact.
        if (!RingPositionsMemo.enabled()) return null;
        try {
            StructureCompat c = StructureCompat.get();
            return c == null ? null
                    : RingPositionsMemo.keyFor(p, biomeSource, concentricRingsSeed,
                            c.climateIdentity(randomState));
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG P13] ring-position reuse disabled for this world ({}); falling back to vanilla",
                    t.toString());
            return null;
        }
    }

    /** Stored positions of placements that must be checked against the computed result; consumed at RETURN. */
    @Unique private final Map<Object, List<ChunkPos>> evteTec$toVerify = new ConcurrentHashMap<>();
    /**
     * Computed once per state; an empty string records that no fingerprint could be made, so later
     * calls skip the attempt.
     */
    @Unique private volatile String evteTec$worldFingerprint;

    /** Disk key for this placement, or null when the disk layer is disabled or no fingerprint can be made. */
    @Unique
    private String evteTec$diskKey(final ConcentricRingsStructurePlacement p) {
        try {
            // Placements with a count of zero or less produce no positions, so they are never
            // given a disk key.
            if (!RingDiskCache.enabled() || p.count() <= 0) return null;
            String fp = this.evteTec$worldFingerprint;
            if (fp == null) {
                Object rs = this.randomState;
                // The fingerprint needs ring info from the random state; without it the disk layer
                // is off for this world.
                String made = rs instanceof RandomStateRingInfo info
                        ? RingDiskCache.worldFingerprint(this.biomeSource, this.concentricRingsSeed, info) : null;
                fp = made == null ? "" : made;
                this.evteTec$worldFingerprint = fp;
            }
            // An empty fingerprint means no disk key, which makes HEAD fall through to the vanilla
            // search.
            return fp.isEmpty() ? null : RingDiskCache.keyFor(fp, p);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * HEAD: return an equivalent in-flight/complete future if one is known (memory).
     * As a second layer, return the persisted ring positions from disk when a matching
     * entry exists. An entry that needs verification is not returned; the search runs
     * normally and its result is checked against the entry at RETURN.
     */
    @Inject(method = GENERATE_RING_POSITIONS, at = @At("HEAD"), cancellable = true)
    private void evteTec$reuseEquivalentRingPositions(final Holder<StructureSet> structureSet,
            final ConcentricRingsStructurePlacement placement,
            final CallbackInfoReturnable<CompletableFuture<List<ChunkPos>>> cir) {
        // The memory layer is checked first; a hit returns the shared future even while it is
        // still being computed.
        final RingPositionsMemo.RingKey key = key(placement);
        if (key != null) {
            final CompletableFuture<List<ChunkPos>> cached = RingPositionsMemo.claim(key);
            if (cached != null) {
                cir.setReturnValue(cached);
                return;
            }
        }
        final String diskKey = evteTec$diskKey(placement);
        if (diskKey == null) {
            // Logged only when the disk layer is on and the placement has positions, so a missing
            // key stands out from a disabled cache.
            if (RingDiskCache.enabled() && placement.count() > 0) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG] ring positions of a placement (count {}, distance {}, spread {}, biome source {}) are not cached on disk: no key could be made for it",
                        placement.count(), placement.distance(), placement.spread(),
                        this.biomeSource == null ? "?" : this.biomeSource.getClass().getName());
            }
            return;
        }
        final long t0 = System.nanoTime();
        final RingDiskCache.Hit hit = RingDiskCache.tryLoad(diskKey, placement.count());
        if (hit == null) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG] ring positions of a placement (count {}, distance {}) have no disk entry yet: the game's search runs and the result is stored",
                    placement.count(), placement.distance());
            return;
        }
        // A verify entry is not trusted: the search runs and RETURN compares its result with these
        // positions.
        if (hit.verify()) {
            // Compute normally, then check against the stored result.
            this.evteTec$toVerify.put(placement, hit.positions());
            return;
        }
        final CompletableFuture<List<ChunkPos>> done =
                CompletableFuture.completedFuture(hit.positions());
        cir.setReturnValue(done);
        // Promote to the in-memory layer for equivalent worlds.
        if (key != null) RingPositionsMemo.publish(key, done);
        EvteTecOptimization.LOGGER.info(
                "[Structure OMG] ring positions read from the disk cache: {} positions in {} ms"
                        + " (the game's own search, about 1-10 CPU seconds, is skipped)",
                hit.positions().size(), (System.nanoTime() - t0) / 1_000_000L);
    }

    /** RETURN: publish this world's (in-flight) future so equivalent worlds reuse it, and persist it to disk. */
    @Inject(method = GENERATE_RING_POSITIONS, at = @At("RETURN"))
    private void evteTec$storeRingPositions(final Holder<StructureSet> structureSet,
            final ConcentricRingsStructurePlacement placement,
            final CallbackInfoReturnable<CompletableFuture<List<ChunkPos>>> cir) {
        final RingPositionsMemo.RingKey key = key(placement);
        // When HEAD returned a cached future, this publishes that same future again under the same
        // key.
        if (key != null) RingPositionsMemo.publish(key, cir.getReturnValue());

        // Persist (or verify) the result of the computed search.
        final String diskKey = evteTec$diskKey(placement);
        final CompletableFuture<List<ChunkPos>> future = cir.getReturnValue();
        if (diskKey != null && future != null) {
            // Null when no verification was requested, which afterCompute gets as its cached
            // argument.
            final List<ChunkPos> cached = this.evteTec$toVerify.remove(placement);
            // Runs when the future completes, so an in-flight search is persisted only after its
            // list exists.
            future.thenAccept(list -> RingDiskCache.afterCompute(diskKey, list, cached));
        }
    }
}
