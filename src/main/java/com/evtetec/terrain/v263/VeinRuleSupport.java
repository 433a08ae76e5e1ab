package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;
import com.evtetec.terrain.mixin.v263.MaterialRuleContextAccess;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.SharedConstants;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

/**
 * Ore-vein rule decided from one sample of its density over the chunk volume: when no
 * sample is positive the rule places nothing and compiles to {@link #INERT}; otherwise
 * an evaluator is built that reuses the sampled density.
 */
public final class VeinRuleSupport {

    /** The inert vein's answer: nothing is ever placed. */
    public static final RuleEvaluator INERT = (x, y, z) -> null;

    /**
     * @return whether this inert verdict should be checked against the game's rule: always under
     *         terrain verify or the test seam, for the first 20 verdicts, then every 64th.
     */
    public static boolean shouldVerify() {
        long n = INERT_COUNT.incrementAndGet();
        // With n counted from 1, verdicts 1 to 20 and then 64, 128 and so on are checked.
        return OmgOpt.terrainVerify || PLANT || n <= 20 || (n % 64) == 0;
    }

    /**
     * Asks the game's vein rule at every block of the volume.
     *
     * @return true when it placed nothing anywhere, i.e. the rule really is inert.
     */
    public static boolean verifyInert(
            MaterialRuleContextAccess access, MaterialRuleContext context, DensityVolume volume, RuleEvaluator vanilla) {
        int keepX = context.blockX();
        int keepY = context.blockY();
        int keepZ = context.blockZ();
        boolean same = true;
        try {
            scan:
            for (int iz = 0; iz < volume.sizeZ(); iz++) {
                for (int ix = 0; ix < volume.sizeX(); ix++) {
                    for (int iy = 0; iy < volume.sizeY(); iy++) {
                        int x = volume.blockX(ix);
                        int y = volume.blockY(iy);
                        int z = volume.blockZ(iz);
                        // The game's rule reads its position from the context, so each block is
                        // written there before asking; the finally restores the caller's position
                        // even if the rule throws.
                        access.evteTec$setBlockX(x);
                        access.evteTec$setBlockY(y);
                        access.evteTec$setBlockZ(z);
                        if (vanilla.tryApply(x, y, z) != null) {
                            same = false;
                            break scan;
                        }
                    }
                }
            }
        } finally {
            access.evteTec$setBlockX(keepX);
            access.evteTec$setBlockY(keepY);
            access.evteTec$setBlockZ(keepZ);
        }
        TerrainOpt.VEIN_VERIFIED.increment();
        if (!same) {
            TerrainOpt.VEIN_MISMATCHES.increment();
            // A single block placed by the game's rule disables the skip for the rest of the run.
            off = true;
            EvteTecOptimization.LOGGER.error("TerrainOpt: an ore-vein rule judged inert placed a block when asked the game's way; the skip is switched OFF for this run");
        }
        return same;
    }

    private static final AtomicLong INERT_COUNT = new AtomicLong();
    /** Test seam: with {@code plant=vein} the first active veins are reported inert so the verifier must catch it. */
    private static final boolean PLANT =
        "vein".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    /** Set once a verification found a mismatch: the skip stays off for the run. */
    private static volatile boolean off;

    private VeinRuleSupport() {
    }

    /**
     * Try to decide a whole ore-vein rule from one density sample over the chunk volume.
     *
     * <p>Returns null (the game compiles the rule) when the skip is disabled or switched off, an
     * ore-vein debug flag is set, or the volume is not 16x16 wide; {@link #INERT} when no density
     * sample is positive; otherwise an evaluator for the vein.
     */
    public static RuleEvaluator compile(
            MaterialRuleContext context,
            DensitySamplerSet samplers,
            DensityVolume volume,
            DensityFunction density,
            DensityFunction richness,
            DensityFunction fillerGap,
            BlockState oreBlock,
            BlockState rawOreBlock,
            BlockState fillerBlock,
            float rawOreChance,
            PositionalRandomFactory randomFactory) {
        if (!OmgOpt.terrainVeinInert || off) {
            return null;
        }
        if (SharedConstants.DEBUG_DISABLE_ORE_VEINS || SharedConstants.DEBUG_ORE_VEINS) {
            return null;
        }
        // Only full 16x16 columns are decided here; other volumes go to the game's compiler.
        if (volume.sizeX() != 16 || volume.sizeZ() != 16) {
            return null;
        }
        DensitySampler.Bound sampler = samplers.get(density);

        // Sample the density once over the whole volume; the vein places nothing where it is <= 0.
        DensityBuffer buffer = DensityBuffer.createUnpooled(volume.size());
        sampler.sampleVolume(buffer, volume);
        int size = volume.size();
        boolean anyPositive = false;
        // Read the raw array when the buffer exposes it.
        if (buffer instanceof DensityBufferAccessor acc) {
            float[] raw = acc.evteTec$values();
            for (int i = 0; i < size; i++) {
                // Written as !(v <= 0) so a NaN sample counts as positive and the rule is not
                // wrongly judged inert.
                if (!(raw[i] <= 0f)) {
                    anyPositive = true;
                    break;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (!(buffer.get(i) <= 0f)) {
                    anyPositive = true;
                    break;
                }
            }
        }

        TerrainOpt.announce("ore-vein rule skip (26.3)");

        // The test seam reports at most the first 8 active veins as inert.
        boolean planted = PLANT && anyPositive && TerrainOpt.VEIN_ACTIVE.sum() < 8L;
        if (!anyPositive || planted) {
            TerrainOpt.VEIN_INERT.increment();
            return INERT;
        }
        TerrainOpt.VEIN_ACTIVE.increment();
        // Vein evaluation that reads the sampled density for blocks inside the volume.
        MaterialRules.DensityGetter densitySampler = () -> {
            // Blocks outside the sampled volume (index -1) fall back to sampling the density
            // directly.
            int index = volume.indexOfBlock(context.blockX(), context.blockY(), context.blockZ());
            return index == -1
                    ? sampler.sampleValue(context.blockX(), context.blockY(), context.blockZ())
                    : buffer.get(index);
        };
        MaterialRules.DensityGetter richnessSampler = context.getDensitiesInChunk(richness, true);
        MaterialRules.DensityGetter fillerGapSampler = context.getDensitiesInChunk(fillerGap, false);
        return (blockX, blockY, blockZ) -> {
            float d = densitySampler.get();
            if (d <= 0f) {
                return null;
            }
            RandomSource random = randomFactory.at(blockX, blockY, blockZ);
            // The order of nextFloat calls must stay as it is: each block's random is positional,
            // and the ore choice depends on the sequence drawn from it.
            if (random.nextFloat() > d) {
                return null;
            }
            float r = richnessSampler.get();
            if (random.nextFloat() < r && fillerGapSampler.get() < 0f) {
                return random.nextFloat() < rawOreChance ? rawOreBlock : oreBlock;
            }
            return fillerBlock;
        };
    }
}
