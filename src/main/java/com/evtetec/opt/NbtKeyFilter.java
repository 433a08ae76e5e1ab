package com.evtetec.opt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Runs a serializer through a filter that keeps only the needed top-level keys, with a full save as the fallback.
 */
public final class NbtKeyFilter {

    private NbtKeyFilter() {}

    /**
     * Runs saver through a filter over real; if the filter reports it observed something it cannot handle, or the saver fails, clears real and saves again in full.
     *
     * @return the number of skipped keys; {@code -1} if it redid the save into real.
     */
    public static int save(TagValueOutput real, Set<String> needed, Consumer<ValueOutput> saver) {
        // real is passed through the filter, so whatever the saver writes may already be in real
        // before the fallback runs.
        NeededKeysValueOutput filter = new NeededKeysValueOutput(real, needed);
        boolean into = false;
        try {
            saver.accept(filter);
            // A filter that observed something it cannot handle counts as a failure as well, even
            // when the saver returned normally.
            into = !filter.observed();
        } catch (Exception | LinkageError e) {
            into = false;                            // treat any failure as "redo"
        }
        if (into) {
            return filter.skipped();
        }
        // Redo into real. The filter may have already run the serializer, so drop any
        // partial output before saving again.
        redo(real, saver);
        return -1;
    }

    /** Clears real's output and runs the serializer into it again, e.g. when verification
     *  rejects the filtered result. */
    public static void redo(TagValueOutput real, Consumer<ValueOutput> saver) {
        // The keys are removed from the result that real builds; this empties real only if
        // buildResult hands back real's live tag.
        CompoundTag accumulated = real.buildResult();
        // The copy of the key set is needed because the loop removes from the same compound it
        // walks.
        for (String key : new ArrayList<>(accumulated.keySet())) {
            accumulated.remove(key);
        }
        saver.accept(real);
    }

    /** True if the pattern has a compound or list value, or one of the component/data keys:
     *  the filter only understands flat top-level tags. */
    public static boolean isComplexOrNested(CompoundTag pattern) {
        // A null or empty pattern has no keys to inspect, so it counts as flat.
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        for (String key : pattern.keySet()) {
            if ("components".equalsIgnoreCase(key) || "customdata".equalsIgnoreCase(key)
                    || "custom_data".equalsIgnoreCase(key) || "data".equalsIgnoreCase(key)) {
                return true;
            }
            Tag value = pattern.get(key);
            // Both compound and list values mean nesting, which a filter on top-level keys cannot
            // serve.
            if (value instanceof CompoundTag || value instanceof CollectionTag) {
                return true;
            }
        }
        return false;
    }

    /**
     * The output a filtered save writes into: a write under a needed top-level key goes to real, a
     * write under any other key is left out (a child or list under it goes nowhere), and what it
     * cannot tell apart, a keyless write or reading the output back, marks it observed.
     */
    static final class NeededKeysValueOutput implements ValueOutput {
        private final TagValueOutput real;
        private final Set<String> needed;
        private final Set<String> dropped = new HashSet<>();
        private boolean observed;

        NeededKeysValueOutput(TagValueOutput real, Set<String> needed) {
            this.real = real;
            this.needed = needed;
        }

        /** True once the save did something the filter cannot serve, such as reading the output back. */
        boolean observed() {
            return observed;
        }

        /** The number of top-level keys left out. */
        int skipped() {
            return dropped.size();
        }

        /** True for a needed key; any other key is counted once as left out. */
        private boolean keep(String key) {
            if (needed.contains(key)) {
                return true;
            }
            dropped.add(key);
            return false;
        }

        @Override
        public <T> void store(String key, Codec<T> codec, T value) {
            if (keep(key)) real.store(key, codec, value);
        }

        @Override
        public <T> void storeNullable(String key, Codec<T> codec, T value) {
            if (keep(key)) real.storeNullable(key, codec, value);
        }

        /** Its keys are the codec's own, which the filter cannot see. */
        @Override
        public <T> void store(MapCodec<T> codec, T value) {
            observed = true;
        }

        @Override public void putBoolean(String key, boolean value) { if (keep(key)) real.putBoolean(key, value); }
        @Override public void putByte(String key, byte value) { if (keep(key)) real.putByte(key, value); }
        @Override public void putShort(String key, short value) { if (keep(key)) real.putShort(key, value); }
        @Override public void putInt(String key, int value) { if (keep(key)) real.putInt(key, value); }
        @Override public void putLong(String key, long value) { if (keep(key)) real.putLong(key, value); }
        @Override public void putFloat(String key, float value) { if (keep(key)) real.putFloat(key, value); }
        @Override public void putDouble(String key, double value) { if (keep(key)) real.putDouble(key, value); }
        @Override public void putString(String key, String value) { if (keep(key)) real.putString(key, value); }
        @Override public void putIntArray(String key, int[] value) { if (keep(key)) real.putIntArray(key, value); }

        @Override
        public ValueOutput child(String key) {
            return keep(key) ? real.child(key) : Nowhere.INSTANCE;
        }

        @Override
        public ValueOutputList childrenList(String key) {
            return keep(key) ? real.childrenList(key) : Nowhere.INSTANCE;
        }

        @Override
        public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
            return keep(key) ? real.list(key, codec) : Nowhere.INSTANCE.list(key, codec);
        }

        @Override
        public void discard(String key) {
            if (needed.contains(key)) real.discard(key);
        }

        /** The saver reads the output back: the answer would differ from a full save's. */
        @Override
        public boolean isEmpty() {
            observed = true;
            return real.isEmpty();
        }
    }

    /** Where the writes under a left-out key go: nowhere. */
    private static final class Nowhere implements ValueOutput, ValueOutput.ValueOutputList, ValueOutput.TypedOutputList<Object> {
        static final Nowhere INSTANCE = new Nowhere();

        @Override public <T> void store(String key, Codec<T> codec, T value) {}
        @Override public <T> void storeNullable(String key, Codec<T> codec, T value) {}
        @Override public <T> void store(MapCodec<T> codec, T value) {}
        @Override public void putBoolean(String key, boolean value) {}
        @Override public void putByte(String key, byte value) {}
        @Override public void putShort(String key, short value) {}
        @Override public void putInt(String key, int value) {}
        @Override public void putLong(String key, long value) {}
        @Override public void putFloat(String key, float value) {}
        @Override public void putDouble(String key, double value) {}
        @Override public void putString(String key, String value) {}
        @Override public void putIntArray(String key, int[] value) {}
        @Override public ValueOutput child(String key) { return this; }
        @Override public ValueOutputList childrenList(String key) { return this; }
        @Override public ValueOutput addChild() { return this; }
        @Override public void discardLast() {}
        @Override public void add(Object value) {}
        @Override public void discard(String key) {}
        @Override public boolean isEmpty() { return true; }

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
            return (TypedOutputList<T>) (TypedOutputList<?>) this;
        }
    }
}
