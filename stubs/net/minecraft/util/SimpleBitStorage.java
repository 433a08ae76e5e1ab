// Stand-in for the game (Minecraft): SimpleBitStorage, only the members the mod uses.
package net.minecraft.util;

public class SimpleBitStorage implements BitStorage {
    private final int bits;
    private final long[] raw;

    /**
     * No length check on raw here, unlike the game's, which throws on a mismatch.
     */
    public SimpleBitStorage(int bits, long[] raw) {
        this.bits = bits;
        this.raw = raw;
    }

    public int getBits() { return bits; }

    public long[] getRaw() { return raw; }
}
