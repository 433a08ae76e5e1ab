package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Structure starts ({@code createStructures}) and the terrain noise fill ({@code fillFromNoise}) of
 * the chunks around the one being generated, computed ahead on helper threads into scratch chunks
 * and handed over when the game reaches those chunks (mixin/ChunkGeneratorStartPrefetchMixin,
 * mixin/NoiseBasedChunkGeneratorNoisePrefetchMixin). A helper runs the game's own method, which the
 * mixins let through on a helper thread. Some hand-overs are refereed: the game's own run is kept
 * and compared with the prefetched result. A difference or any failure switches the prefetcher off
 * for the rest of the run.
 */
public final class StartPrefetcher {

    /** Chunks on each side of the requested one that are computed ahead. */
    private static final int RADIUS = 1;
    /** Prefetches kept waiting at most; beyond it nothing new is scheduled. */
    private static final int MAX_PENDING = 256;
    /** Hand-overs refereed: the first ones, then every n-th. */
    private static final long CHECK_FIRST = RefereeDiet.first(16L, 4L);
    /**
     * Used in referee(): if first were 16 and every 64, hand-overs 1 to 16 and then 64, 128 and so
     * on would be refereed.
     */
    private static final long CHECK_EVERY = RefereeDiet.every(64L, 512L);
    private static final Heightmap.Types[] NOISE_HEIGHTMAPS =
            {Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG};

    public static final LongAdder PREFETCHED = new LongAdder();
    public static final LongAdder SERVED = new LongAdder();
    public static final LongAdder REFEREED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    public static final LongAdder NOISE_PREFETCHED = new LongAdder();
    public static final LongAdder NOISE_SERVED = new LongAdder();
    public static final LongAdder NOISE_REFEREED = new LongAdder();

    private static final AtomicLong STARTS_TAKEN = new AtomicLong();
    private static final AtomicLong NOISE_TAKEN = new AtomicLong();
    /**
     * True only on POOL's threads. The mixins use it to let the game's method run on a helper.
     */
    private static final ThreadLocal<Boolean> HELPER = ThreadLocal.withInitial(() -> false);
    private static final AtomicInteger THREAD_NO = new AtomicInteger();
    /**
     * Threads are a quarter of the processors, held between 1 and 4: 2 cores give 1, 8 give 2, 32
     * give 4. Daemon threads do not hold the JVM open.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4)), r -> {
                Thread t = new Thread(() -> {
                    // Set inside the thread's own runnable, before any task runs, so every task on
                    // it sees true.
                    HELPER.set(true);
                    r.run();
                }, "StructureOMG-prefetch-" + THREAD_NO.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    /** A prefetch: the owner (structure state or random state, by identity) and the chunk. */
    private record Key(Object owner, long pos) {
        @Override
        public boolean equals(Object o) {
            // The owner is matched by identity, so two equal but distinct states never share a
            // prefetch.
            return o instanceof Key k && k.owner == owner && k.pos == pos;
        }

        @Override
        public int hashCode() {
            // Identity hash, to agree with the identity equals above.
            return System.identityHashCode(owner) * 31 + Long.hashCode(pos);
        }
    }

    /** What a helper needs to fill a neighbour's noise, learned from the structure stage. */
    private record NoiseSource(NoiseBasedChunkGenerator generator, RegistryAccess registryAccess,
                               StructureManager structureManager, LevelHeightAccessor height) {
    }

    /** A noise fill made on a helper: the scratch chunk holding its sections and heightmaps. */
    public record NoiseResult(ProtoChunk chunk) {
    }

    private static final ConcurrentHashMap<Key, CompletableFuture<Map<Structure, StructureStart>>> STARTS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Key, CompletableFuture<NoiseResult>> NOISE = new ConcurrentHashMap<>();
    /** Chunks the game has reached, per owner: never prefetched again. */
    private static final Map<Object, LongOpenHashSet> KNOWN = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Weak keys, like KNOWN. The entry is replaced on every structure stage of a noise-based
     * generator.
     */
    private static final Map<RandomState, NoiseSource> NOISE_SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Volatile, because helpers read it in ring while game threads may set it.
     */
    private static volatile boolean off;

    private StartPrefetcher() {
    }

    public static boolean usable() {
        return !off;
    }

    /** True on the prefetcher's own helper threads. */
    public static boolean isHelper() {
        return HELPER.get();
    }

    /** Switches the prefetcher off for the rest of the run and drops what it holds. */
    public static void switchOff(String why) {
        // Later calls return, so the report is logged once.
        if (off) return;
        off = true;
        // Running helpers finish, but their results are no longer reachable.
        STARTS.clear();
        NOISE.clear();
        EvteTecOptimization.LOGGER.warn(
                "[Structure OMG start prefetch] switched OFF for this run ({}); {} starts and {} noise fills served, {} + {} refereed, {} differences",
                why, SERVED.sum(), NOISE_SERVED.sum(), REFEREED.sum(), NOISE_REFEREED.sum(), MISMATCHES.sum());
    }

    /**
     * The starts prefetched for this chunk, or null when none is ready; schedules the chunks around
     * it. A prefetch that failed throws here.
     */
    public static Map<Structure, StructureStart> before(ChunkGenerator generator, RegistryAccess registryAccess,
                                                        ChunkGeneratorStructureState structureState,
                                                        StructureManager structureManager, ChunkAccess chunk,
                                                        StructureTemplateManager templateManager,
                                                        ResourceKey<Level> levelKey) {
        final ChunkPos pos = chunk.getPos();
        final LevelHeightAccessor height = chunk.getHeightAccessorForGeneration();
        // Only noise-based generators feed the noise prefetch. requestNoise does nothing for a
        // random state until this has run for it.
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            NOISE_SOURCES.put(structureState.randomState(),
                    new NoiseSource(noise, registryAccess, structureManager, height));
        }
        // Marked before ring, so ring skips this chunk itself.
        known(structureState, pos.pack());
        final Key key = new Key(structureState, pos.pack());
        // Fetched before ring, whose purge of finished prefetches could otherwise remove this
        // ready one.
        final CompletableFuture<Map<Structure, StructureStart>> ready = STARTS.get(key);
        ring(STARTS, structureState, pos.x(), pos.z(), PREFETCHED, at -> () -> {
            // A scratch chunk, so the helper never writes into a real one.
            ProtoChunk scratch = scratch(at, height, registryAccess);
            generator.createStructures(registryAccess, structureState, structureManager, scratch,
                    templateManager, levelKey);
            // Copied into a map of its own, not tied to the scratch chunk.
            return new HashMap<>(scratch.getAllStarts());
        });
        // An unfinished prefetch stays in the map, and the game makes the starts itself.
        if (ready == null || !ready.isDone()) return null;
        STARTS.remove(key);
        // join throws if the helper failed.
        return ready.join();
    }

    /** The game has made this chunk's starts: it is not prefetched again, a waiting prefetch is dropped. */
    public static void noteKnown(ChunkGeneratorStructureState structureState, ChunkAccess chunk) {
        final long pos = chunk.getPos().pack();
        known(structureState, pos);
        // Drops a prefetch the game no longer needs; if it is still running, its result goes
        // unused.
        STARTS.remove(new Key(structureState, pos));
    }

    public static boolean takeReferee() {
        return referee(STARTS_TAKEN);
    }

    /** Compares the starts the game made in a referee chunk with the prefetched ones. */
    public static void compare(ChunkAccess chunk, Map<Structure, StructureStart> stored) {
        REFEREED.increment();
        final Map<Structure, StructureStart> game = chunk.getAllStarts();
        // Checks only count, chunk position, bounding box and piece count, not the pieces
        // themselves.
        if (game.size() != stored.size()) {
            mismatch("chunk " + chunk.getPos() + ": " + game.size() + " starts, prefetched " + stored.size());
            return;
        }
        for (Map.Entry<Structure, StructureStart> e : game.entrySet()) {
            StructureStart ours = stored.get(e.getKey());
            StructureStart theirs = e.getValue();
            // A null means the prefetch lacks a structure the game made.
            if (ours == null || !Objects.equals(ours.getChunkPos(), theirs.getChunkPos())
                    || !Objects.equals(ours.getBoundingBox(), theirs.getBoundingBox())
                    || ours.getPieces().size() != theirs.getPieces().size()) {
                mismatch("chunk " + chunk.getPos() + ": start of " + e.getKey() + " differs");
                return;
            }
        }
    }

    /** Stores the prefetched starts in the chunk the way createStructures does. */
    public static void transplant(StructureManager structureManager, ChunkAccess chunk,
                                  Map<Structure, StructureStart> stored) {
        // Stored under the chunk's bottom section, as createStructures does.
        final SectionPos section = SectionPos.bottomOf(chunk);
        for (Map.Entry<Structure, StructureStart> e : stored.entrySet()) {
            structureManager.setStartForStructure(section, e.getKey(), e.getValue(), chunk);
        }
        SERVED.increment();
    }

    /** The game fills the noise of this chunk now: schedules the chunks around it. */
    public static void requestNoise(RandomState randomState, int x, int z) {
        // Marked before ring, so this chunk itself is not prefetched.
        known(randomState, ChunkPos.pack(x, z));
        final NoiseSource src = NOISE_SOURCES.get(randomState);
        // No source until a structure stage with a noise-based generator has been seen for this
        // random state.
        if (src == null) return;
        ring(NOISE, randomState, x, z, NOISE_PREFETCHED, at -> () -> {
            ProtoChunk scratch = scratch(at, src.height(), src.registryAccess());
            // The fill's future is joined on the helper, so the scratch chunk is complete before
            // the result is published.
            src.generator().fillFromNoise(Blender.empty(), randomState, src.structureManager(), scratch).join();
            return new NoiseResult(scratch);
        });
    }

    /** The noise fill prefetched for this chunk, or null; a waiting one is dropped. A failed one throws. */
    public static NoiseResult takeNoise(RandomState randomState, ChunkAccess chunk) {
        // Removed whether ready or not: an unfinished fill is dropped and the game fills the chunk
        // itself.
        final CompletableFuture<NoiseResult> ready = NOISE.remove(new Key(randomState, chunk.getPos().pack()));
        return ready == null || !ready.isDone() ? null : ready.join();
    }

    public static boolean takeNoiseReferee() {
        return referee(NOISE_TAKEN);
    }

    /** Compares the game's fill of a referee chunk block by block (and its heightmaps) with the prefetched one. */
    public static void compareNoise(ChunkAccess chunk, NoiseResult stored) {
        NOISE_REFEREED.increment();
        final LevelChunkSection[] game = chunk.getSections();
        final LevelChunkSection[] ours = stored.chunk().getSections();
        for (int i = 0; i < game.length; i++) {
            // Every block, 16 × 16 × 16 = 4096 per section.
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Block states are shared instances in the game, so identity comparison is
                        // enough.
                        if (game[i].getBlockState(x, y, z) != ours[i].getBlockState(x, y, z)) {
                            mismatch("noise of chunk " + chunk.getPos() + ", section " + i + " at " + x + " " + y + " " + z);
                            return;
                        }
                    }
                }
            }
        }
        // Only the two worldgen heightmaps that the noise fill writes.
        for (Heightmap.Types t : NOISE_HEIGHTMAPS) {
            if (!java.util.Arrays.equals(chunk.getOrCreateHeightmapUnprimed(t).getRawData(),
                    stored.chunk().getOrCreateHeightmapUnprimed(t).getRawData())) {
                mismatch("noise of chunk " + chunk.getPos() + ", heightmap " + t);
                return;
            }
        }
    }

    /** Puts the prefetched sections, worldgen heightmaps and post-processing marks into the chunk. */
    public static void transplantNoise(ChunkAccess chunk, NoiseResult stored) {
        final ProtoChunk from = stored.chunk();
        final LevelChunkSection[] to = chunk.getSections();
        // The chunk takes the scratch chunk's section objects themselves, not copies.
        System.arraycopy(from.getSections(), 0, to, 0, to.length);
        for (Heightmap.Types t : NOISE_HEIGHTMAPS) {
            chunk.setHeightmap(t, from.getOrCreateHeightmapUnprimed(t).getRawData());
        }
        // Post-processing marks are kept per section index. A null entry means a section with
        // none.
        final ShortList[] marks = from.getPostProcessing();
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != null) {
                for (int j = 0; j < marks[i].size(); j++) chunk.addPackedPostProcess(marks[i].getShort(j), i);
            }
        }
        NOISE_SERVED.increment();
    }

    // ---------------------------------------------------------------------------------------------

    private static boolean referee(AtomicLong taken) {
        final long n = taken.incrementAndGet();
        // Counts every hand-over, so the first CHECK_FIRST, and every CHECK_EVERY-th after them,
        // are refereed.
        return n <= CHECK_FIRST || n % CHECK_EVERY == 0;
    }

    private static void mismatch(String what) {
        MISMATCHES.increment();
        switchOff("the prefetched result DIFFERS from the game's: " + what);
    }

    private static void known(Object owner, long pos) {
        // The lock also covers the add, since LongOpenHashSet is not thread-safe.
        synchronized (KNOWN) {
            KNOWN.computeIfAbsent(owner, o -> new LongOpenHashSet()).add(pos);
        }
    }

    private static boolean isKnown(Object owner, long pos) {
        synchronized (KNOWN) {
            LongOpenHashSet set = KNOWN.get(owner);
            return set != null && set.contains(pos);
        }
    }

    private static ProtoChunk scratch(ChunkPos pos, LevelHeightAccessor height, RegistryAccess registryAccess) {
        return new ProtoChunk(pos, UpgradeData.EMPTY, height, PalettedContainerFactory.create(registryAccess), null);
    }

    /** Schedules, on the helpers, the chunks around (x, z) that are neither known nor waiting. */
    private static <T> void ring(ConcurrentHashMap<Key, CompletableFuture<T>> pending, Object owner, int x, int z,
                                 LongAdder done, java.util.function.Function<ChunkPos, Supplier<T>> job) {
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // Checked at each step, so a switch-off part-way through a ring stops further
                // scheduling.
                if (off) return;
                final long at = ChunkPos.pack(x + dx, z + dz);
                // Chunks the game has reached, including the centre, are never scheduled.
                if (isKnown(owner, at)) continue;
                // At 256 waiting, finished prefetches are purged. If 256 are still waiting, the
                // rest of this ring is skipped.
                if (pending.size() >= MAX_PENDING) {
                    // Prefetches for chunks the game never reached are dropped once they are done.
                    pending.values().removeIf(CompletableFuture::isDone);
                    if (pending.size() >= MAX_PENDING) return;
                }
                // A chunk already waiting is not scheduled a second time.
                pending.computeIfAbsent(new Key(owner, at), k -> {
                    CompletableFuture<T> f = CompletableFuture.supplyAsync(job.apply(ChunkPos.unpack(at)), POOL);
                    // thenRun does not run after a failure, so the counter counts only prefetches
                    // that succeeded.
                    f.thenRun(done::increment);
                    return f;
                });
            }
        }
    }
}
