package com.evtetec.opt;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Consumer;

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
     * The output a filtered save writes into, meant to pass the writes under needed top-level keys
     * to real. It implements none of ValueOutput's writes yet, so nothing is passed on or left out;
     * a write it lacks fails the save (a LinkageError), which save then redoes in full.
     */
    static final class NeededKeysValueOutput implements ValueOutput {
        private final TagValueOutput real;
        private final Set<String> needed;
        private boolean observed;
        private int skipped;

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
            return skipped;
        }
    }
}
