// Stand-in for the game (Minecraft): TagValueOutput, only the members the mod uses.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.ProblemReporter;

/** An output that saves into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Both arguments are ignored and values are written with plain NbtOps, whereas the game builds
     * registry-aware ops from the lookup and sends problems to the reporter.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(new CompoundTag());
    }

    /** The tag written so far (the live tag, not a copy). */
    public CompoundTag buildResult() { return tag; }

    @Override
    public boolean isEmpty() { return tag.isEmpty(); }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // This throws when encoding fails, whereas the game's TagValueOutput reports the error to
        // its problem reporter and leaves the key unset.
        tag.put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    /** The stand-in MapCodec has no fields to write: only the game's codecs can. */
    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        throw new UnsupportedOperationException("a MapCodec write needs the game's codecs");
    }

    @Override public void putBoolean(String key, boolean value) { tag.put(key, ByteTag.valueOf((byte) (value ? 1 : 0))); }
    @Override public void putByte(String key, byte value) { tag.put(key, ByteTag.valueOf(value)); }
    @Override public void putShort(String key, short value) { tag.put(key, ShortTag.valueOf(value)); }
    @Override public void putInt(String key, int value) { tag.put(key, IntTag.valueOf(value)); }
    @Override public void putLong(String key, long value) { tag.put(key, LongTag.valueOf(value)); }
    @Override public void putFloat(String key, float value) { tag.put(key, FloatTag.valueOf(value)); }
    @Override public void putDouble(String key, double value) { tag.put(key, DoubleTag.valueOf(value)); }
    @Override public void putString(String key, String value) { tag.put(key, StringTag.valueOf(value)); }
    @Override public void putIntArray(String key, int[] value) { tag.put(key, new IntArrayTag(value)); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(child);
            }

            @Override public void discardLast() { list.remove(list.size() - 1); }
            @Override public boolean isEmpty() { return list.size() == 0; }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new TypedOutputList<T>() {
            // This also throws when encoding fails, where the game reports the error instead.
            @Override public void add(T value) { list.add(codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()); }
            @Override public boolean isEmpty() { return list.size() == 0; }
        };
    }

    @Override
    public void discard(String key) { tag.remove(key); }
}
