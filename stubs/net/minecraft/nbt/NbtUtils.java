// Stand-in for the game (Minecraft): NbtUtils, only the members the mod uses.
package net.minecraft.nbt;

public class NbtUtils {
    /** The tag's {@code DataVersion} int, or {@code fallback} when it records none. */
    public static int getDataVersion(CompoundTag tag, int fallback) {
        // Only an IntTag counts here; the game reads any numeric tag for DataVersion.
        return tag.get("DataVersion") instanceof IntTag v ? v.value() : fallback;
    }
}
