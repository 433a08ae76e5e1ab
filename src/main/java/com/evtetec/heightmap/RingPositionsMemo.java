/*
 * Shares the computation of concentric-ring structure positions among callers with the same
 * placement parameters, biome source, seed and sampler. Callers claim() a key first; a null result
 * means no future is stored yet, so they compute one and publish() it. publish keeps only the
 * first future for a key and trims the map back toward MAX_OWNERS by evicting some other key. Hits
 * and misses are tallied for the log line in report().
 */
package com.evtetec.heightmap;

import com.evtetec.EvteTecOptimization;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public final class RingPositionsMemo {

    private RingPositionsMemo() {}

    /**
     * Record equality compares every component with equals, so biomeSource and sampler match only
     * as their own equals allows.
     */
    public record RingKey(
        int distance,
        int count,
        int spread,
        HolderSet<Biome> preferredBiomes,
        Object biomeSource,
        long concentricRingsSeed,
        Object sampler) {}

    private static final ConcurrentHashMap<RingKey, CompletableFuture<List<ChunkPos>>> FUTURES =
        new ConcurrentHashMap<>();

    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();
    private static final AtomicLong REPORTED_AT = new AtomicLong();
    /**
     * With a step of 1, report() logs whenever the total of lookups has grown since its last log.
     */
    private static final long REPORT_EVERY = 1L;

    public static boolean enabled() { return !OFF; }

    /**
     * Read once when the class loads; enabled() returns its negation.
     */
    private static final boolean OFF =
        Boolean.getBoolean("structure_omg_optimization.ring_positions_reuse_off");

    private static final int MAX_OWNERS = 4;

    public static RingKey keyFor(
            ConcentricRingsStructurePlacement placement,
            Object biomeSource,
            long concentricRingsSeed,
            Object sampler) {
        return new RingKey(placement.distance(), placement.count(), placement.spread(), placement.preferredBiomes(),
            biomeSource, concentricRingsSeed, sampler);
    }

    public static CompletableFuture<List<ChunkPos>> claim(RingKey key) {
        CompletableFuture<List<ChunkPos>> f = FUTURES.get(key);
        if (f == null) {
            MISSES.incrementAndGet();
        } else {
            HITS.incrementAndGet();
            report();
        }
        return f;
    }

    private static void report() {
        long h = HITS.get();
        long m = MISSES.get();
        long total = h + m;
        if (total < REPORTED_AT.get() + REPORT_EVERY) return;
        REPORTED_AT.set(total);
        EvteTecOptimization.LOGGER.info(
            "[Structure OMG P13] {} hits, {} misses ({} placements reused of {} looked up, {} distinct), cumulative",
            h, m, h, total, FUTURES.size());
    }

    public static void publish(RingKey key, CompletableFuture<List<ChunkPos>> future) {
        if (key == null || future == null) return;
        // Only the first publisher for a key stores its future and can trigger eviction; a later
        // publisher's future is not kept.
        if (FUTURES.putIfAbsent(key, future) == null) {
            if (FUTURES.size() > MAX_OWNERS) {
                // Evict one entry other than the one just published.
                Iterator<RingKey> it = FUTURES.keySet().iterator();
                while (it.hasNext()) {
                    RingKey k = it.next();
                    if (k != key) { FUTURES.remove(k); break; }
                }
            }
        }
        report();
    }

    /**
     * Drops every stored future; the hit and miss counters keep their totals.
     */
    public static void clear() {
        FUTURES.clear();
    }
}
