// Stand-in for the game (Minecraft): SharedConstants, only the members the mod uses.
package net.minecraft;

public class SharedConstants {
    public static DetectedVersion getCurrentVersion() {
        return DetectedVersion.BUILT_IN;
    }

    public static final boolean DEBUG_ENABLE_FARLANDS = false;
    public static final boolean DEBUG_DISABLE_FLUID_GENERATION = false;
    public static final boolean DEBUG_DISABLE_ORE_VEINS = false;
    public static final boolean DEBUG_ORE_VEINS = false;
}
