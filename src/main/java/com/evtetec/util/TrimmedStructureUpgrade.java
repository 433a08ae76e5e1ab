package com.evtetec.util;

import com.mojang.datafixers.DataFixer;
import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Faster DataFixer upgrade for .nbt structures.
 *
 * <p>Only the block entries that carry an {@code nbt} key are passed through
 * {@code updateToCurrentVersion} (DataFixTypes.STRUCTURE); the other entries are copied
 * into the result unchanged. {@link #verifyUpgrade} compares the result with the
 * full vanilla upgrade.
 */
public final class TrimmedStructureUpgrade {
    private TrimmedStructureUpgrade() {}

    public static volatile boolean disabled;

    /** Minimum size of the blocks list before the trimmed path is tried. */
    private static final int MIN_BLOCKS = 64;
    /** Minimum number of blocks without an nbt key for the trimmed path to be taken. */
    private static final int MIN_PLAIN = 64;

    private static final ThreadLocal<Boolean> trimmedPathTaken = new ThreadLocal<>();

    /** Upgrades the tag and remembers on this thread whether the trimmed path was taken. */
    public static CompoundTag upgradeTrimmed(final DataFixTypes type, final DataFixer fixer, final CompoundTag raw,
            final int dataVersion) {
        final UpgradeReportedResult res = upgradeTrimmedReportedAndGet(type, fixer, raw, dataVersion);
        // Report slot 0 is 1 only when the trimmed path was taken; verifyUpgrade reads this flag.
        trimmedPathTaken.set(res.report[0] > 0);
        return res.upgraded;
    }

    /** The upgraded tag together with a report of the path taken and its timings. */
    public static final class UpgradeReportedResult {
        public final long[] report; // { trimmed, gated, abandoned, blocksTotal, blocksWithNbt, fullUpgradeNs, trimmedUpgradeNs }
        public final CompoundTag upgraded;

        public UpgradeReportedResult(final long[] report, final CompoundTag upgraded) {
            this.report = report;
            this.upgraded = upgraded;
        }
    }

    /** See {@link #upgradeTrimmed(DataFixTypes, DataFixer, CompoundTag, int)}. */
    public static UpgradeReportedResult upgradeTrimmedReportedAndGet(final DataFixTypes type, final DataFixer fixer,
            final CompoundTag raw, final int dv) {
        // Only structures older than the current data version, with a blocks list, are considered;
        // all other tags take the full vanilla upgrade.
        if (type != DataFixTypes.STRUCTURE) return gated(type, fixer, raw, dv, 0);
        final int current = SharedConstants.getCurrentVersion().dataVersion().version();
        if (dv >= current) return gated(type, fixer, raw, dv, 0);
        final Optional<ListTag> blocksOpt = raw.getList("blocks");
        if (blocksOpt.isEmpty()) return gated(type, fixer, raw, dv, 0);
        final ListTag blocks = blocksOpt.get();
        // Small lists gain little from splitting, so they go through the normal upgrade.
        if (blocks.size() < MIN_BLOCKS) return gated(type, fixer, raw, dv, blocks.size());

        // Split blocks by presence of an "nbt" key; only those entries go through the fixer.
        final List<CompoundTag> withNbt = new ArrayList<>();
        final BitSet nbtMask = new BitSet(blocks.size()); // per-entry NBT-bearing flag, reused below to merge
        int plain = 0;
        for (int i = 0; i < blocks.size(); i++) {
            final Optional<CompoundTag> e = blocks.getCompound(i);
            // Falls back before anything has been copied or upgraded, so the input passes to the
            // full upgrade untouched.
            if (e.isEmpty()) return abandoned(type, fixer, raw, dv, blocks.size()); // element isn't a compound - stay on vanilla's path
            if (e.get().contains("nbt")) { withNbt.add(e.get()); nbtMask.set(i); }
            else plain++;
        }
        // With fewer than 64 blocks lacking an nbt key, the trimmed list is almost the full one
        // and splitting gains nothing.
        if (plain < MIN_PLAIN) return gated(type, fixer, raw, dv, blocks.size());

        // Copies (not live references), so the fixer's mutation of the trimmed tag can't touch `raw`.
        final CompoundTag trimmed = new CompoundTag();
        for (final String key : raw.keySet()) {
            if ("blocks".equals(key)) continue;
            final Tag v = raw.get(key);
            if (v != null) trimmed.put(key, v.copy());
        }
        final ListTag tb = new ListTag();
        // Entries keep their original order, which the merge below depends on to pair results by
        // position.
        for (final CompoundTag e : withNbt) tb.add(tb.size(), e.copy());
        trimmed.put("blocks", tb);

        final long tU = System.nanoTime();
        final CompoundTag upgradedTrimmed = vanillaUpgrade(type, fixer, trimmed, dv);
        final long uNs = System.nanoTime() - tU;

        final Optional<ListTag> outBlocks = upgradedTrimmed.getList("blocks");
        // A fixer that dropped or added entries would break the positional pairing, so the full
        // upgrade runs on a fresh copy instead.
        if (outBlocks.isEmpty() || outBlocks.get().size() != withNbt.size()) {
            return abandoned(type, fixer, raw.copy(), dv, blocks.size()); // upgraded list doesn't line up - take the vanilla full path
        }
        // Walk the original list, taking the upgraded entries in order for the nbt-bearing blocks.
        final ListTag merged = new ListTag();
        int wi = 0;
        for (int i = 0; i < blocks.size(); i++) {
            // Blocks without an nbt key are reused from raw as they are, not copied, so the result
            // shares those tags with the input.
            if (nbtMask.get(i)) merged.add(merged.size(), outBlocks.get().get(wi++).copy());
            else merged.add(merged.size(), blocks.getCompound(i).orElseThrow());
        }
        upgradedTrimmed.put("blocks", merged);
        // Slot 5 (full upgrade time) is 0 because no full upgrade ran.
        return new UpgradeReportedResult(new long[]{1, 0, 0, blocks.size(), withNbt.size(), 0, uNs}, upgradedTrimmed);
    }

    private static UpgradeReportedResult gated(final DataFixTypes type, final DataFixer fixer, final CompoundTag raw,
            final int dv, final int blocks) {
        // The blocks count fills both the total and the with-nbt slots, since every block went
        // through the fixer.
        return report(type, fixer, raw, dv, new long[]{0, 1, 0, blocks, blocks});
    }

    private static UpgradeReportedResult abandoned(final DataFixTypes type, final DataFixer fixer, final CompoundTag raw,
            final int dv, final int blocks) {
        return report(type, fixer, raw, dv, new long[]{0, 0, 1, blocks, blocks});
    }

    private static UpgradeReportedResult report(final DataFixTypes type, final DataFixer fixer, final CompoundTag raw,
            final int dv, final long[] head) {
        final long t0 = System.nanoTime();
        final CompoundTag upgraded = vanillaUpgrade(type, fixer, raw, dv);
        // Slots 5 and 6 start at zero; only the full-upgrade time is filled in here.
        final long[] r = new long[7];
        System.arraycopy(head, 0, r, 0, head.length);
        r[5] = System.nanoTime() - t0;
        return new UpgradeReportedResult(r, upgraded);
    }

    private static CompoundTag vanillaUpgrade(final DataFixTypes type, final DataFixer fixer, final CompoundTag tag,
            final int dv) {
        return type.updateToCurrentVersion(fixer, tag, dv);
    }

    /** Alias for {@link #upgradeTrimmed}. */
    public static CompoundTag upgrade(final DataFixTypes type, final DataFixer fixer, final CompoundTag raw,
            final int dv) {
        return upgradeTrimmed(type, fixer, raw, dv);
    }

    /**
     * Runs the vanilla full upgrade and the trimmed upgrade on separate copies of the tag
     * and compares the results.
     *
     * @return {equal, different, full upgrade ns, trimmed upgrade ns (0 if the trimmed path was not taken)}
     */
    public static long[] verifyUpgrade(final DataFixTypes type, final DataFixer fixer, final CompoundTag raw, final int dv) {
        // Each run gets its own copy, so neither upgrade can see changes the other made to the
        // input.
        final CompoundTag input1 = raw.copy();
        final long t0 = System.nanoTime();
        final CompoundTag expected = vanillaUpgrade(type, fixer, input1, dv);
        final long fullNs = System.nanoTime() - t0;

        final CompoundTag input2 = raw.copy();
        // Cleared first, so that a stale flag from an earlier call on this thread cannot count as
        // taken.
        trimmedPathTaken.set(false);
        final long t1 = System.nanoTime();
        final CompoundTag actual = upgradeTrimmed(type, fixer, input2, dv);
        final long trimNs = System.nanoTime() - t1;
        final boolean taken = Boolean.TRUE.equals(trimmedPathTaken.get());
        // Removed so the flag does not stay on a pooled thread.
        trimmedPathTaken.remove();

        // Tag equality is used here, so the order of entries in a list matters.
        final boolean equal = expected.equals(actual);
        if (!equal) {
            EvteTecOptimization.LOGGER.warn(
                "[Structure OMG P7e] verify difference: first differing key = {}",
                findFirstDifference(expected, actual, ""));

            // Also log the first differing block entry if blocks exist
            logBlockDifference(expected, actual);
        }
        return new long[]{equal ? 1 : 0, equal ? 0 : 1, fullNs, taken ? trimNs : 0};
    }

    private static void logBlockDifference(final CompoundTag expected, final CompoundTag actual) {
        final Optional<ListTag> expBlocks = expected.getList("blocks");
        final Optional<ListTag> actBlocks = actual.getList("blocks");
        if (expBlocks.isEmpty() || actBlocks.isEmpty()) return;

        EvteTecOptimization.LOGGER.warn("[Structure OMG P7e] blocks size: full={}, trimmed={}",
            expBlocks.get().size(), actBlocks.get().size());

        // Log first differing block entry
        int maxCheck = Math.min(expBlocks.get().size(), actBlocks.get().size());
        for (int i = 0; i < maxCheck; i++) {
            Optional<CompoundTag> eb = expBlocks.get().getCompound(i);
            Optional<CompoundTag> ab = actBlocks.get().getCompound(i);

            if (eb.isPresent() && ab.isPresent()) {
                if (!eb.get().equals(ab.get())) {
                    EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG P7e] first differing block entry: index={}, diff={}",
                        i, findFirstDifference(eb.get(), ab.get(), "blocks[" + i + "]"));
                    return;
                }
            } else if (eb.isEmpty() || ab.isEmpty()) {
                EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG P7e] entry {} missing: full={}, trimmed={}",
                    i, eb.isPresent(), ab.isPresent());
                return;
            }
        }
    }

    private static String findFirstDifference(final CompoundTag a, final CompoundTag b, final String path) {
        for (String key : a.keySet()) {
            final String newPath = path.isEmpty() ? key : path + "." + key;
            final Tag tagA = a.get(key);
            final Tag tagB = b.get(key);

            if (tagB == null) {
                return newPath + " (missing in trimmed)";
            }

            // When nested compounds show no difference in a's keys, for example because b has
            // extra keys, the path of the compound itself is returned.
            if (!tagA.equals(tagB)) {
                // If both are CompoundTag, recurse
                if (tagA instanceof CompoundTag && tagB instanceof CompoundTag) {
                    final String diff = findFirstDifference((CompoundTag) tagA, (CompoundTag) tagB, newPath);
                    if (diff != null) return diff;
                }
                return newPath;
            }
        }

        // Check for extra keys in b
        for (String key : b.keySet()) {
            if (!a.contains(key)) {
                return path.isEmpty() ? key + " (extra in trimmed)" : path + "." + key + " (extra in trimmed)";
            }
        }

        return null;
    }
}
