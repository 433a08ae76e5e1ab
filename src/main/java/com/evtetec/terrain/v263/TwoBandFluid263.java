package com.evtetec.terrain.v263;

import java.util.WeakHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * The fluid of a tagged fluid picker as a function of Y alone: lava below
 * {@code min(-54, seaLevel)}, the settings' default fluid below sea level, air above.
 */
public final class TwoBandFluid263 {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();

    public final int lavaCut;
    public final int globalFluidLevel;
    public final BlockState globalFluidType;
    public final boolean globalIsLava;

    /**
     * Weak keys let a picker's description go once the picker is no longer reachable; all access
     * holds the map's lock because WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<Aquifer.FluidPicker, TwoBandFluid263> KNOWN = new WeakHashMap<>();

    private TwoBandFluid263(int seaLevel, BlockState defaultFluid) {
        // The lava cut never lies above sea level: with sea level 63 it is -54, with sea level -60
        // it is -60.
        this.lavaCut = Math.min(-54, seaLevel);
        this.globalFluidLevel = seaLevel;
        this.globalFluidType = defaultFluid;
        this.globalIsLava = defaultFluid.is(Blocks.LAVA);
    }

    /** Registers the two-band description of the settings' sea level and default fluid for this picker. */
    public static void tag(Aquifer.FluidPicker picker, NoiseGeneratorSettings settings) {
        if (picker == null || settings == null) {
            return;
        }
        synchronized (KNOWN) {
            KNOWN.put(picker, new TwoBandFluid263(settings.seaLevel(), settings.defaultFluid()));
        }
    }

    /** The description registered for this picker, or null when it was never tagged. */
    public static TwoBandFluid263 of(Aquifer.FluidPicker picker) {
        if (picker == null) {
            return null;
        }
        synchronized (KNOWN) {
            return KNOWN.get(picker);
        }
    }

    /** The fluid at this y: lava below the cut, the default fluid below sea level, air above. */
    public BlockState at(int y) {
        // Follows the game's debug switch so the bands give no fluid when fluid generation is
        // turned off.
        if (SharedConstants.DEBUG_DISABLE_FLUID_GENERATION) {
            return AIR;
        }
        if (y < lavaCut) {
            return LAVA;
        }
        return y < globalFluidLevel ? globalFluidType : AIR;
    }

    public boolean isLavaAt(int y) {
        if (SharedConstants.DEBUG_DISABLE_FLUID_GENERATION) {
            return false;
        }
        if (y < lavaCut) {
            return true;
        }
        // Below the cut the answer is always lava; above it, lava only when the default fluid is
        // lava and y is under sea level.
        return globalIsLava && y < globalFluidLevel;
    }
}
