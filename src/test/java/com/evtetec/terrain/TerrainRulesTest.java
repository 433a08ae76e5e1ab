package com.evtetec.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.terrain.v263.DoFillSky;
import com.evtetec.terrain.v263.EndIslandCache263;
import com.evtetec.terrain.v263.TwoBandFluid263;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The terrain passes' own rules, each group on one class. */
class TerrainRulesTest {

    @Nested
    class OreTargetTreeRules {
        private final OreTargetTree.LeafTest<String> leaves = (t, s) -> t.equals(s);

        @Test
        void heightSetsCombine() {
            OreTargetTree.Node between = new OreTargetTree.All(new OreTargetTree.Height(0, 10),
                    new OreTargetTree.Not(new OreTargetTree.Height(5, 6)));
            assertArrayEquals(new int[] {0, 4, 7, 10}, OreTargetTree.evaluate(between, "stone", leaves));
            OreTargetTree.Node touching = new OreTargetTree.Any(new OreTargetTree.Height(0, 3),
                    new OreTargetTree.Height(4, 9));
            assertArrayEquals(new int[] {0, 9}, OreTargetTree.evaluate(touching, "stone", leaves));
        }

        @Test
        void leavesAnswerForEveryHeightOrNone() {
            assertSame(OreTargetTree.ALL, OreTargetTree.evaluate(new OreTargetTree.Leaf("stone"), "stone", leaves));
            assertEquals(0, OreTargetTree.evaluate(new OreTargetTree.Leaf("stone"), "dirt", leaves).length);
            int[] notDirtBelowZero = OreTargetTree.evaluate(new OreTargetTree.All(new OreTargetTree.Height(
                    Integer.MIN_VALUE, -1), new OreTargetTree.Not(new OreTargetTree.Leaf("dirt"))), "stone", leaves);
            assertTrue(OreTargetTree.contains(notDirtBelowZero, -64));
            assertFalse(OreTargetTree.contains(notDirtBelowZero, 0));
        }
    }

    @Nested
    class PlateauCutRules {
        @Test
        void armsAfterAgreeingColumnsAndAssemblesTheConstant() {
            PlateauCut.bind(new Object());
            int tag = CornerTable.tag(1, -8, 33);
            for (int i = 0; i < 32; i++) {
                assertEquals(0, PlateauCut.layers(tag, 33));
                PlateauCut.learn(tag, column(33, 10, -0.5));
            }
            assertEquals(24, PlateauCut.layers(tag, 33));
            assertEquals(0, PlateauCut.layers(tag, 24));
            double[] out = new double[33];
            PlateauCut.assemble(out, Arrays.copyOf(column(33, 10, -0.5), 24), PlateauCut.constant(tag));
            assertArrayEquals(column(33, 10, -0.5), out);
        }

        @Test
        void differentConstantsOrAThinPlateauNeverCut() {
            PlateauCut.bind(new Object());
            for (int i = 0; i < 32; i++) PlateauCut.learn(7, column(33, 10, i == 3 ? -0.25 : -0.5));
            assertEquals(0, PlateauCut.layers(7, 33));
            for (int i = 0; i < 32; i++) PlateauCut.learn(8, column(33, 5, -0.5));
            assertEquals(0, PlateauCut.layers(8, 33));
        }

        /** Rising values, then the constant k over the top {@code run} layers. */
        private double[] column(int length, int run, double k) {
            double[] c = new double[length];
            for (int i = 0; i < length; i++) c[i] = i < length - run ? i : k;
            return c;
        }
    }

    @Nested
    class CornerTableRules {
        @Test
        void partlyExactColumnsServeOnlyWhatIsExact() {
            CornerTable table = new CornerTable(true, "test");
            long key = CornerTable.key(-16, 32);
            int tag = CornerTable.tag(2, -64, 4);
            table.put(key, tag, new double[] {1, 2, 3, 4}, 2);
            assertNull(table.get(key, tag));
            assertArrayEquals(new double[] {1, 2, 3, 4}, table.get(key, tag, 2));
            assertNull(table.get(key, CornerTable.tag(3, -64, 4), 2));
        }

        @Test
        void aRangeServesQueriesInsideItsExactPart() {
            CornerTable table = new CornerTable(true, "test");
            long key = CornerTable.key(0, 0);
            table.putRange(key, 0, -8, new double[] {0, 1, 2, 3, 4, 5}, 4);
            double[] out = new double[3];
            assertTrue(table.getRange(key, 0, -7, 3, out));
            assertArrayEquals(new double[] {1, 2, 3}, out);
            assertFalse(table.getRange(key, 0, -6, 3, out));
            assertFalse(table.getRange(key, 0, -9, 1, out));
            assertEquals(CornerTable.NO_LEVEL, table.level(key));
        }
    }

    @Nested
    class TwoBandFluidRules {
        @Test
        void lavaThenTheDefaultFluidThenAir() {
            BlockState water = Blocks.WATER.defaultBlockState();
            Aquifer.FluidPicker sea = (x, y, z) -> null;
            TwoBandFluid263.tag(sea, new NoiseGeneratorSettings(null, null, water, null, 63, false));
            TwoBandFluid263 bands = TwoBandFluid263.of(sea);
            assertTrue(bands.at(-55).is(Blocks.LAVA));
            assertSame(water, bands.at(-54));
            assertSame(water, bands.at(62));
            assertTrue(bands.at(63).isAir());

            Aquifer.FluidPicker low = (x, y, z) -> null;
            TwoBandFluid263.tag(low, new NoiseGeneratorSettings(null, null, water, null, -60, false));
            assertEquals(-60, TwoBandFluid263.of(low).lavaCut);
            assertNull(TwoBandFluid263.of((x, y, z) -> null));
        }
    }

    @Nested
    class CandidateViewRules {
        @Test
        void buryReachesHalfAsFarAndNonePiecesNever() {
            BoundingBox box = new BoundingBox(0, 60, 0, 10, 70, 10);
            CandidateViews bury = new CandidateViews(List.of(new Beardifier.Rigid(box, TerrainAdjustment.BURY, 4)), List.of());
            assertTrue(bury.reaches(17, 17, 64, 64, 5, 5, false, false));
            assertFalse(bury.reaches(18, 18, 64, 64, 5, 5, false, false));
            assertFalse(bury.reaches(5, 5, 64, 64, 5, 5, false, true));
            assertArrayEquals(new int[] {-7, 17, 51, 77, -7, 17}, bury.unionBounds());

            CandidateViews thin = new CandidateViews(List.of(new Beardifier.Rigid(box, TerrainAdjustment.BEARD_THIN, 4)), List.of());
            assertTrue(thin.reaches(23, 23, 64, 64, 5, 5, false, true));

            CandidateViews none = new CandidateViews(List.of(new Beardifier.Rigid(box, TerrainAdjustment.NONE, 4)), new ArrayList<>());
            assertFalse(none.reaches(5, 5, 64, 64, 5, 5, false, false));
            assertNull(none.unionBounds());
        }
    }

    @Nested
    class TruncatedProviderRules {
        @Test
        void fillsOnlyTheRowsOfTheShorterArray() {
            List<Integer> asked = new ArrayList<>();
            DensityFunction.ContextProvider rows = new DensityFunction.ContextProvider() {
                public DensityFunction.FunctionContext forIndex(int index) {
                    asked.add(index);
                    return new DensityFunction.SinglePointContext(0, 8 * index, 0);
                }

                public void fillAllDirectly(double[] values, DensityFunction function) {
                    throw new AssertionError("the full-length fill must not run");
                }
            };
            double[] part = new double[3];
            new TruncatedProvider(rows).fillAllDirectly(part, net.minecraft.world.level.levelgen.DensityFunctions.constant(2.5));
            assertArrayEquals(new double[] {2.5, 2.5, 2.5}, part);
            assertEquals(List.of(0, 1, 2), asked);
        }
    }

    @Nested
    class DoFillSkyRules {
        private final DensityVolume chunk = new DensityVolume(16, 192, 16, 0, -64, 0);

        /** Solid up to y 9, sky above; water below y 63. */
        private final Aquifer sea = new Aquifer() {
            public BlockState computeSubstance(int x, int y, int z, double density) {
                return density > 0 ? null : y < 63 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
            }

            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };

        private DensityBuffer fill() {
            DensityBuffer out = DensityBuffer.createUnpooled(chunk.size());
            for (int column = 0; column < 256; column++)
                for (int y = 0; y < 192; y++) out.set(column * 192 + y, y + chunk.minBlockY() < 10 ? 1.0f : -1.0f);
            return out;
        }

        @Test
        void limitsOnlyTheArmedVolumeToTheOpenSkyAboveTheFluid() {
            DoFillSky.disarm();
            long armed = DoFillSky.ARMED.get();
            DoFillSky.consider(sea, 40, fill(), chunk, 20, false);
            assertEquals(armed + 1, DoFillSky.ARMED.get());
            assertEquals(63 + 64, DoFillSky.limit(chunk, 192));
            assertEquals(192, DoFillSky.limit(new DensityVolume(16, 192, 16, 16, -64, 0), 192));
            DoFillSky.disarm();
            assertEquals(192, DoFillSky.limit(chunk, 192));
        }

        @Test
        void staysUnarmedWhenTheSkippedLayersAreNotSky() {
            DoFillSky.disarm();
            DensityBuffer out = fill();
            out.set(5 * 192 + 120, 0.5f);
            DoFillSky.consider(sea, 40, out, chunk, 20, false);
            assertEquals(192, DoFillSky.limit(chunk, 192));
            long mismatches = DoFillSky.MISMATCHES.get();
            DoFillSky.consider((Aquifer) new Aquifer() {
                public BlockState computeSubstance(int x, int y, int z, double density) {
                    return x == 3 && y == 100 ? Blocks.WATER.defaultBlockState() : sea.computeSubstance(x, y, z, density);
                }

                public boolean shouldScheduleFluidUpdate() {
                    return false;
                }
            }, 40, fill(), chunk, 20, true);
            assertEquals(192, DoFillSky.limit(chunk, 192));
            assertEquals(mismatches + 1, DoFillSky.MISMATCHES.get());
        }
    }

    @Nested
    class EndIslandCacheRules {
        static {
            System.setProperty("structure_omg_optimization.terrain.end_island_cache", "true");
        }

        @Test
        void cachedHeightsAreTheDirectOnesAcrossSlotsAndNoises() {
            Islands a = new Islands(Set.of(70L << 32 | 2L, 73L << 32 | 2L));
            long mismatches = EndIslandCache263.MISMATCHES.sum() + EndIslandCache262.MISMATCHES.sum();
            int[][] points = {{0, 0}, {140, 4}, {156, 4}, {140, 4}, {-141, -3}};
            for (int[] p : points) {
                assertEquals(direct(a, p[0], p[1]), EndIslandCache263.getHeightValue(a, p[0], p[1],
                        (n, x, z) -> direct((Islands) n, x, z)));
                assertEquals(direct(a, p[0], p[1]), EndIslandCache262.getHeightValue(a, p[0], p[1],
                        (n, x, z) -> direct((Islands) n, x, z)));
            }
            assertTrue(direct(a, 140, 4) > -100.0f);
            Islands none = new Islands(Set.of());
            assertEquals(-100.0f, EndIslandCache263.getHeightValue(none, 140, 4, (n, x, z) -> direct(none, x, z)));
            assertEquals(mismatches, EndIslandCache263.MISMATCHES.sum() + EndIslandCache262.MISMATCHES.sum());
        }

        /** The island height without any cache: the highest of the central island and the islands in reach. */
        private float direct(Islands noise, int qx, int qz) {
            float h = Math.min(Math.max(100.0f - (float) Math.sqrt(qx * qx + qz * qz) * 8.0f, -100.0f), 80.0f);
            for (int dx = -12; dx <= 12; dx++) {
                for (int dz = -12; dz <= 12; dz++) {
                    long gx = qx / 2 + dx, gz = qz / 2 + dz;
                    if (gx * gx + gz * gz <= 4096L || !noise.islands.contains(gx << 32 | gz & 0xFFFFFFFFL)) continue;
                    float weight = (Math.abs(gx) * 3439.0f + Math.abs(gz) * 147.0f) % 13.0f + 9.0f;
                    float ox = qx % 2 - dx * 2, oz = qz % 2 - dz * 2;
                    float val = 100.0f - (float) Math.sqrt(ox * ox + oz * oz) * weight;
                    h = Math.max(h, Math.min(Math.max(val, -100.0f), 80.0f));
                }
            }
            return h;
        }
    }

    /** Simplex noise that is below -0.9 exactly at the given grid cells (x << 32 | z). */
    static final class Islands extends SimplexNoise {
        final Set<Long> islands;

        Islands(Set<Long> islands) {
            super(RandomSource.create(0));
            this.islands = islands;
        }

        @Override
        public double getValue(double x, double z) {
            return islands.contains((long) x << 32 | (long) z & 0xFFFFFFFFL) ? -1.0 : 1.0;
        }
    }
}
