/*
 * Tests StartPrefetcher's hand-over of structure starts and noise-filled chunks prepared on helper
 * threads. Once before() or noteKnown() records a chunk, helpers prefetch its neighbours. Results
 * are collected with takeNoise() or through before(), and the first hand-overs are refereed: the
 * game does the work itself and the two results are compared. Later hand-overs are transplanted
 * into the chunk directly. The tests run in a fixed order because StartPrefetcher's counters,
 * referee turns and on/off switch are static, and the second test ends by switching it off.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The hand-over as ChunkGeneratorStartPrefetchMixin and NoiseBasedChunkGeneratorNoisePrefetchMixin drive it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartPrefetcherTest {

    /**
     * One shared structure key, so a start put in any chunk can be looked up under VILLAGE.
     */
    static final Structure VILLAGE = new Structure();
    static final LevelHeightAccessor HEIGHT = new LevelHeightAccessor() {
        // Sections run from y -64 through 319, 384 blocks in all.
        public int getMinY() { return -64; }

        public int getHeight() { return 384; }
    };

    /** Puts one start in every chunk; remembers whether it ran on a helper; fails for chunk (9, 9). */
    static final class Generator extends ChunkGenerator {
        /**
         * Concurrent, because both the game thread and helper threads call createStructures.
         */
        final Set<Boolean> onHelper = ConcurrentHashMap.newKeySet();

        @Override
        public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                     StructureManager structureManager, ChunkAccess chunk,
                                     StructureTemplateManager templates, ResourceKey<Level> levelKey) {
            onHelper.add(StartPrefetcher.isHelper());
            ChunkPos pos = chunk.getPos();
            // Chunk (9, 9) fails on purpose, so a failure on a helper can be seen to reach the
            // game thread.
            if (pos.x() == 9 && pos.z() == 9) throw new IllegalStateException("broken generator");
            StructureStart start = new StructureStart();
            start.chunkPos = pos;
            // The box spans 21 blocks from the chunk's corner, so each start reaches into its
            // neighbours on x and z.
            start.boundingBox = new BoundingBox(pos.x() * 16, 0, pos.z() * 16, pos.x() * 16 + 20, 30, pos.z() * 16 + 20);
            structureManager.setStartForStructure(null, VILLAGE, start, chunk);
        }
    }

    /**
     * Shared by both tests; the second checks which threads used it.
     */
    final Generator generator = new Generator();
    final ChunkGeneratorStructureState state = new ChunkGeneratorStructureState();
    final StructureManager structures = new StructureManager();

    ProtoChunk chunk(int x, int z) {
        return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, HEIGHT, PalettedContainerFactory.create(null), null);
    }

    Map<Structure, StructureStart> before(ChunkAccess chunk) {
        // Every call passes the same generator, state and structure manager; the null arguments
        // are ones this generator never reads.
        return StartPrefetcher.before(generator, null, state, structures, chunk, null, Level.OVERWORLD);
    }

    /** The starts prefetched for this chunk, once the helpers have made them. */
    Map<Structure, StructureStart> waitFor(ChunkAccess chunk) throws InterruptedException {
        // Polls before() up to 500 times, 10 ms apart (about five seconds), until the helpers have
        // stored starts for the chunk.
        for (int i = 0; i < 500; i++) {
            Map<Structure, StructureStart> stored = before(chunk);
            if (stored != null) return stored;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing prefetched for " + chunk.getPos());
    }

    /** Fills one block, a heightmap and a post-processing mark that tell the chunk apart. */
    static final class Filler extends NoiseBasedChunkGenerator {
        @Override
        public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                            StructureManager structureManager, ChunkAccess chunk) {
            // The index depends on the chunk: (1, 0) gives 1 and (0, 1) gives 4. The same index is
            // written as a stone block, a heightmap value and a post-process mark.
            int i = Math.floorMod(chunk.getPos().x() + 4 * chunk.getPos().z(), 4096);
            chunk.getSections()[0].states[i] = Blocks.STONE.defaultBlockState();
            chunk.setHeightmap(Heightmap.Types.OCEAN_FLOOR_WG, new long[] {i});
            chunk.addPackedPostProcess((short) i, 0);
            return CompletableFuture.completedFuture(chunk);
        }
    }

    @Test
    @Order(1)
    void prefetchedNoiseIsRefereedThenTransplanted() throws Exception {
        RandomState random = new RandomState(null, null, null, null);
        ChunkGeneratorStructureState noiseState = new ChunkGeneratorStructureState();
        noiseState.randomState = random;
        Filler filler = new Filler();
        // Records chunk (0, 0) with a noise generator and state, so the noise requests have a
        // generator to fill with.
        StartPrefetcher.before(filler, null, noiseState, structures, chunk(0, 0), null, Level.OVERWORLD);
        StartPrefetcher.requestNoise(random, 0, 0);
        // Waits up to about five seconds for eight noise results around (0, 0).
        for (int i = 0; i < 500 && StartPrefetcher.NOISE_PREFETCHED.sum() < 8; i++) Thread.sleep(10);

        ProtoChunk east = chunk(1, 0);
        StartPrefetcher.NoiseResult stored = StartPrefetcher.takeNoise(random, east);
        // The first hand-overs are refereed: the game fills east itself, and compareNoise checks
        // the stored result against it. usable() stays true because the two match.
        assertTrue(StartPrefetcher.takeNoiseReferee());
        filler.fillFromNoise(Blender.empty(), random, structures, east).join();
        StartPrefetcher.compareNoise(east, stored);
        assertTrue(StartPrefetcher.usable());

        // Uses up the remaining referee turns, so the next hand-over is transplanted.
        while (StartPrefetcher.takeNoiseReferee()) {
            // past the first refereed hand-overs
        }
        ProtoChunk south = chunk(0, 1);
        StartPrefetcher.transplantNoise(south, StartPrefetcher.takeNoise(random, south));
        // For chunk (0, 1) the index is 0 + 4 * 1 = 4, which is block (4, 0, 0) of section 0,
        // heightmap value 4 and post-process mark 4.
        assertTrue(south.getSections()[0].getBlockState(4, 0, 0).is(Blocks.STONE));
        assertEquals(4, south.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG).getRawData()[0]);
        assertEquals(4, south.getPostProcessing()[0].getShort(0));
        // A result is handed out once; a second take for the same chunk returns null.
        assertNull(StartPrefetcher.takeNoise(random, south));
    }

    @Test
    @Order(2)
    void prefetchedStartsAreRefereedThenServedAndAFailureSwitchesOff() throws Exception {
        ProtoChunk first = chunk(0, 0);
        // Nothing is known yet, so before() has no starts for the first chunk. The game generates
        // it, and noteKnown records it so helpers start on its neighbours.
        assertNull(before(first));
        generator.createStructures(null, state, structures, first, null, Level.OVERWORLD);
        StartPrefetcher.noteKnown(state, first);

        // The first hand-overs are refereed: the game's run is kept and compared.
        ProtoChunk east = chunk(1, 0);
        Map<Structure, StructureStart> stored = waitFor(east);
        assertTrue(StartPrefetcher.takeReferee());
        generator.createStructures(null, state, structures, east, null, Level.OVERWORLD);
        // Refereed comparison of the game's starts with the helper's; matching starts add no
        // mismatch.
        StartPrefetcher.compare(east, stored);
        assertEquals(0, StartPrefetcher.MISMATCHES.sum());
        assertTrue(StartPrefetcher.usable());

        while (StartPrefetcher.takeReferee()) {
            // past the first refereed hand-overs
        }
        ProtoChunk south = chunk(0, 1);
        // Past the referee turns, the stored starts go straight into south, and SERVED counts one.
        StartPrefetcher.transplant(structures, south, waitFor(south));
        assertEquals(new ChunkPos(0, 1), south.getAllStarts().get(VILLAGE).getChunkPos());
        assertEquals(1, StartPrefetcher.SERVED.sum());
        // The starts were made on the helpers, which the mixin never serves.
        assertEquals(Set.of(true, false), generator.onHelper);

        // A chunk next to (9, 9): the helper's failure reaches the game thread there.
        StartPrefetcher.noteKnown(state, chunk(8, 8));
        // Starts prefetching around (8, 8); the helper working on (9, 9) hits the generator's
        // exception.
        before(chunk(8, 8));
        Throwable failure = null;
        for (int i = 0; i < 500 && failure == null; i++) {
            try {
                // Returns normally until the helper has failed; after that, the helper's exception
                // is thrown here.
                before(chunk(9, 9));
                Thread.sleep(10);
            } catch (RuntimeException e) {
                failure = e;
            }
        }
        assertNotNull(failure);
        // Switched off with the failure's text; usable() then stays false for the rest of the run,
        // which is why this test is ordered last.
        StartPrefetcher.switchOff(failure.toString());
        assertFalse(StartPrefetcher.usable());
    }
}
