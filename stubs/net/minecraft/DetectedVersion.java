// Stand-in for the game (Minecraft): DetectedVersion, only the members the mod uses.
package net.minecraft;

public record DetectedVersion(DataVersion dataVersion) {
    /** The stand-in game's own data version (a 26.2 one: below the 26.3 line platform/GameVersion draws). */
    public static final DetectedVersion BUILT_IN = new DetectedVersion(new DataVersion(4900));

    public record DataVersion(int version) {
    }
}
