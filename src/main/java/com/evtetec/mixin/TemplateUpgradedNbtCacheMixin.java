package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.DataFixer;
import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.FastNbt;
import com.evtetec.cache.PackSession;
import com.evtetec.cache.TemplateCacheKeys;
import com.evtetec.cache.TemplateCacheStore;
import com.evtetec.util.TrimmedStructureUpgrade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.DetectedVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.TemplateSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches upgraded structure template NBT, keyed by a hash of the compressed file bytes.
 * <p>
 * When {@code readStructure(InputStream)} decodes a template, the raw bytes are hashed and
 * the pack session is consulted first, then a loose cache file. On a hit the cached upgraded
 * tag is returned in place of the decoded one, and the data fixer call in
 * {@code readStructure(CompoundTag)} recognises that exact instance and hands it back unchanged.
 * <p>
 * On a miss the tag is upgraded (with the trimmed upgrade when {@code trim_upgrade} is on and
 * the algorithm is not disabled) and a copy is queued for writing on a background thread.
 * <p>
 * With {@code -Dstructure_omg_optimization.verify_template_cache} set, the full upgrade also
 * runs on every hit and its result is compared with the cached tag; agreements and differences
 * are counted in the log.
 */
@Mixin(TemplateSource.class)
public class TemplateUpgradedNbtCacheMixin {
    /**
     * The hex key is handed from the stream hook to the upgrade hook on the same thread; each hook
     * must remove it so it is never paired with another template.
     */
    private static final ThreadLocal<String> evteTec$key = new ThreadLocal<>();
    /**
     * served is the tag returned on a hit; decoded is the freshly parsed tag, set only in verify
     * mode so the full upgrade can be compared.
     */
    private record evteTec$Found(CompoundTag served, CompoundTag decoded) {}
    private static final ThreadLocal<evteTec$Found> evteTec$found = new ThreadLocal<>();
    private static final AtomicLong evteTec$hits = new AtomicLong();
    private static final AtomicLong evteTec$misses = new AtomicLong();
    private static final AtomicLong evteTec$writes = new AtomicLong();
    private static final AtomicLong evteTec$writeErrors = new AtomicLong();
    private static final AtomicLong evteTec$writeRefused = new AtomicLong();
    /**
     * Starting at -250 lets the first summary appear as soon as the total reaches 250.
     */
    private static final AtomicLong evteTec$lastLogged = new AtomicLong(-250);

    private static final AtomicLong evteTec$verifyEqual = new AtomicLong();
    private static final AtomicLong evteTec$verifyDifferent = new AtomicLong();
    private static final AtomicLong evteTec$verifyEqualSum = new AtomicLong();
    private static final AtomicLong evteTec$verifyDifferentSum = new AtomicLong();
    private static final AtomicLong evteTec$verifyFullNanos = new AtomicLong();
    private static final AtomicLong evteTec$verifyTrimNanos = new AtomicLong();
    /**
     * Boolean.getBoolean is true only when the property is the string "true", ignoring case.
     */
    private static final boolean evteTec$verifyMode = Boolean.getBoolean("structure_omg_optimization.verify_template_cache");

    /**
     * Unlike the verify flag, trimming is on unless the property is set to something other than
     * "true".
     */
    private static final boolean evteTec$trimUpgrade = Boolean.parseBoolean(System.getProperty("structure_omg_optimization.trim_upgrade", "true"));
    private static final AtomicLong evteTec$trimHits = new AtomicLong();
    private static final AtomicLong evteTec$trimMisses = new AtomicLong();
    private static final AtomicLong evteTec$trimFallbacks = new AtomicLong();
    private static final AtomicLong evteTec$trimLastLogged = new AtomicLong(-250);

    /**
     * The queue is bounded at 1024 entries; offers beyond that are refused and counted rather than
     * blocking the loading thread.
     */
    private static final BlockingQueue<Runnable> evteTec$writeQueue = new ArrayBlockingQueue<>(1024);
    private static volatile Thread evteTec$writerThread;

    static {
        evteTec$ensureWriterAlive();
    }

    /**
     * Synchronized so two callers cannot both find the writer dead and start two threads.
     */
    private static synchronized void evteTec$ensureWriterAlive() {
        if (evteTec$writerThread == null || !evteTec$writerThread.isAlive()) {
            Thread thread = new Thread(() -> {
                // The loop never exits; interrupts are swallowed and other errors are logged, so
                // one failing write cannot stop later writes.
                for (; ; ) {
                    try {
                        evteTec$writeQueue.take().run();
                    } catch (InterruptedException ignored) {
                    } catch (Throwable t) {
                        EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] writer thread error", t);
                    }
                }
            }, "EvteTec-CacheWriter");
            // A daemon thread does not keep the JVM alive, so writes still queued at shutdown may
            // be lost.
            thread.setDaemon(true);
            thread.start();
            evteTec$writerThread = thread;
        }
    }

    // Read the whole compressed stream to key it by its bytes. On a cache hit the
    // stored upgraded tag is returned instead of decoding; on a miss the same bytes
    // are decoded by the original call.
    @WrapOperation(method = "readStructure(Ljava/io/InputStream;)Lnet/minecraft/nbt/CompoundTag;", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/NbtIo;readCompressed(Ljava/io/InputStream;Lnet/minecraft/nbt/NbtAccounter;)Lnet/minecraft/nbt/CompoundTag;"))
    private static CompoundTag evteTec$captureKey(InputStream in, NbtAccounter accounter, Operation<CompoundTag> original) throws IOException {
        final byte[] raw;
        try {
            // The whole compressed stream is buffered because it is needed twice: once to hash and
            // once to decode on a miss.
            raw = in.readAllBytes();
        } catch (IOException e) {
            // Clear any state left on this thread so the later upgrade hook
            // cannot pair it with the wrong tag.
            evteTec$key.remove();
            evteTec$found.remove();
            throw e;
        }
        String hex = TemplateCacheKeys.keyForBytes(raw);
        // Expose the key to the upgrade hook even on a miss, so it can record the fresh upgraded tag.
        evteTec$key.set(hex);
        try {
            CompoundTag served = evteTec$readStored(hex);
            if (served == null) {
                // A fresh stream over the same bytes replaces the one already drained by
                // readAllBytes.
                return original.call(new ByteArrayInputStream(raw), accounter);
            }
            // In verify mode a hit still decodes the raw bytes, so the upgrade hook can compare
            // the served tag with a full upgrade.
            if (evteTec$verifyMode) {
                CompoundTag decoded = original.call(new ByteArrayInputStream(raw), accounter);
                evteTec$found.set(new evteTec$Found(served, decoded));
            } else {
                evteTec$found.set(new evteTec$Found(served, null));
            }
            // The hit is counted here; the upgrade hook's identity check only confirms it and does
            // not count it again.
            long h = evteTec$hits.incrementAndGet();
            evteTec$log(h + evteTec$misses.get(), h);
            return served;
        } catch (Throwable t) {
            // Never strand the key: the upgrade hook below would pair it with
            // whatever template this thread parses next.
            evteTec$key.remove();
            evteTec$found.remove();
            throw t;
        }
    }

    /// The two places a cached template can live, pack before file. A read or
    /// parse error returns null, which the caller treats as a miss.
    private static CompoundTag evteTec$readStored(String hex) {
        try {
            CompoundTag cached = PackSession.readTag(hex);
            if (cached != null) {
                PackSession.countHit();
                return cached;
            }
            Path entry = entryPath(hex);
            // A missing file is an ordinary miss and is not logged.
            if (!Files.isRegularFile(entry)) return null;
            CompoundTag fromFile = FastNbt.readCompressed(entry, NbtAccounter.unlimitedHeap());
            // A loose-file hit is counted as a pack miss, because the pack did not hold the entry.
            PackSession.countMiss();
            return fromFile;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    @WrapOperation(method = "readStructure(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/datafix/DataFixTypes;updateToCurrentVersion(Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/nbt/CompoundTag;I)Lnet/minecraft/nbt/CompoundTag;"))
    private CompoundTag evteTec$upgradeFromDisk(DataFixTypes type, DataFixer fixer, CompoundTag raw, int dataVersion, Operation<CompoundTag> original) {
        // Both thread-locals are read and cleared before any branch, so an early return cannot
        // leave stale state behind.
        String hex = evteTec$key.get();
        evteTec$key.remove();
        // Consume the stashed hit before any branch, so it can never be paired
        // with a later template on this thread.
        evteTec$Found found = evteTec$found.get();
        evteTec$found.remove();

        // The tag is the exact instance served from the cache: it is already upgraded.
        if (found != null && found.served() == raw && type == DataFixTypes.STRUCTURE) {
            // In verify mode, run the full upgrade on the decoded copy and compare
            // with what is about to be served.
            if (found.decoded() != null) {
                // The decoded copy supplies its own data version, defaulting to 500 when the tag
                // carries none, because the served tag is already upgraded.
                CompoundTag upgraded = original.call(type, fixer, found.decoded(), NbtUtils.getDataVersion(found.decoded(), 500));
                if (found.served().equals(upgraded)) {
                    evteTec$verifyEqual.incrementAndGet();
                } else {
                    evteTec$verifyDifferent.incrementAndGet();
                    EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] verify: cached tag differs from fresh upgrade for key {}", hex);
                }
                long ve = evteTec$verifyEqual.get(), vd = evteTec$verifyDifferent.get();
                // A summary is logged once every 100 comparisons, at 100, 200, 300 and so on.
                if (ve + vd >= 100 && (ve + vd) % 100 == 0) {
                    EvteTecOptimization.LOGGER.info("[Structure OMG P7d] verify: {} equal, {} different", ve, vd);
                }
            }
            return found.served();
        }
        // With no key, for example when the tag did not come through the stream hook, or for a fix
        // type other than STRUCTURE, the call runs unchanged and nothing is cached.
        if (hex == null || type != DataFixTypes.STRUCTURE) return original.call(type, fixer, raw, dataVersion);

        Path entry = entryPath(hex);
        try {
            // This second lookup covers a key that was set but not served in the stream hook. An
            // entry written since then can also be found here.
            CompoundTag cached = PackSession.readTag(hex);
            if (cached != null) {
                PackSession.countHit();
            } else {
                // Pack miss falls back to the loose file.
                PackSession.countMiss();
                if (Files.isRegularFile(entry)) {
                    cached = FastNbt.readCompressed(entry, NbtAccounter.unlimitedHeap());
                }
            }
            if (cached != null) {
                long h = evteTec$hits.incrementAndGet();
                evteTec$log(h + evteTec$misses.get(), h);
                if (evteTec$verifyMode) {
                    CompoundTag upgraded = original.call(type, fixer, raw, dataVersion);
                    if (cached.equals(upgraded)) {
                        evteTec$verifyEqual.incrementAndGet();
                    } else {
                        evteTec$verifyDifferent.incrementAndGet();
                        EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] verify: cached tag differs from fresh upgrade for key {}", hex);
                    }
                    long ve = evteTec$verifyEqual.get(), vd = evteTec$verifyDifferent.get();
                    if (ve + vd >= 100 && (ve + vd) % 100 == 0) {
                        EvteTecOptimization.LOGGER.info("[Structure OMG P7d] verify: {} equal, {} different", ve, vd);
                    }
                }
                return cached;
            }
        } catch (IOException | RuntimeException e) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] unreadable cache entry {}, upgrading normally", entry, e);
        }

        // Cache miss: upgrade now, then queue the result for writing.
        long missStartNanos = System.nanoTime();
        CompoundTag upgraded;
        if (evteTec$trimUpgrade && !TrimmedStructureUpgrade.disabled) {
            if (evteTec$verifyMode) {
                // As used here, verify[0] and verify[1] feed the equal and different totals, and
                // verify[2] and verify[3] are full and trimmed nanoseconds.
                long[] verify = TrimmedStructureUpgrade.verifyUpgrade(type, fixer, raw, dataVersion);
                if (verify[0] > 0) evteTec$trimHits.incrementAndGet();
                else evteTec$trimMisses.incrementAndGet();
                if (verify[1] > 0) evteTec$trimFallbacks.incrementAndGet();
                long vEqual = evteTec$verifyEqualSum.addAndGet(verify[0]);
                long vDiff = evteTec$verifyDifferentSum.addAndGet(verify[1]);
                long vFull = evteTec$verifyFullNanos.addAndGet(verify[2]);
                long vTrim = evteTec$verifyTrimNanos.addAndGet(verify[3]);
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG P7e] verify: {} equal, {} different; full {} ms, trimmed {} ms",
                        vEqual, vDiff,
                        String.format("%.1f", vFull / 1e6), String.format("%.1f", vTrim / 1e6));
                upgraded = TrimmedStructureUpgrade.upgradeTrimmed(type, fixer, raw, dataVersion);
            } else {
                TrimmedStructureUpgrade.UpgradeReportedResult result = TrimmedStructureUpgrade.upgradeTrimmedReportedAndGet(type, fixer, raw, dataVersion);
                // Only one counter moves per template, checked in the order hit, miss, fallback; a
                // result with all three zero moves none.
                if (result.report[0] > 0) evteTec$trimHits.incrementAndGet();
                else if (result.report[1] > 0) evteTec$trimMisses.incrementAndGet();
                else if (result.report[2] > 0) evteTec$trimFallbacks.incrementAndGet();

                long total = evteTec$trimHits.get() + evteTec$trimMisses.get() + evteTec$trimFallbacks.get();
                evteTec$logTrim(total, evteTec$trimHits.get());
                upgraded = result.upgraded;
            }
        } else {
            upgraded = original.call(type, fixer, raw, dataVersion);
        }
        // Integer division truncates, so for example 249.9 ms reads as 249 and does not warn.
        long missMs = (System.nanoTime() - missStartNanos) / 1_000_000L;
        if (missMs >= 250) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] slow template upgrade: {} ms for a template that was not in the cache (key {}); the chunk that needs it waits for it", missMs, hex);
        }
        long m = evteTec$misses.incrementAndGet();
        evteTec$log(evteTec$hits.get() + m, m);

        // The entry is written even when the upgrade came from the trimmed path, so later hits
        // serve the trimmed result.
        write(entry, upgraded);
        return upgraded;
    }

    private static Path entryPath(String hex) {
        // The path includes the game's data version, so entries from another game version are
        // never read.
        return TemplateCacheKeys.entryPath(hex, DetectedVersion.BUILT_IN.dataVersion().version());
    }

    private static void write(Path entry, CompoundTag upgraded) {
        // Restart the writer thread if it has died, so writes do not silently stop.
        evteTec$ensureWriterAlive();
        // Copy now, so the writer thread never walks a tag the caller may still change.
        CompoundTag toWrite = upgraded.copy();
        Path entryCopy = entry;
        boolean queued = evteTec$writeQueue.offer(() -> {
            try {
                TemplateCacheStore.writeEntry(entryCopy, toWrite);
                evteTec$writes.incrementAndGet();
            } catch (IOException | RuntimeException e) {
                // The cache is an optimization; an unwritable entry is counted and
                // only the first three are logged.
                long n = evteTec$writeErrors.incrementAndGet();
                if (n <= 3) EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] could not write cache entry {}", entryCopy, e);
            }
        });
        // offer never blocks; the caller gets its upgraded tag whether or not the write was
        // queued.
        if (!queued) {
            // A full queue refuses the write. The entry is simply upgraded again next session.
            long n = evteTec$writeRefused.incrementAndGet();
            if (n <= 3) EvteTecOptimization.LOGGER.warn("[Structure OMG P7d] write queue full, cache entry {} not queued ({} refused so far); it will be re-upgraded next session", entryCopy, n);
        }
    }

    private static void evteTec$log(long total, long value) {
        // compareAndSet lets only one thread log per 250-count step; a thread that loses the race
        // skips logging for that step.
        if (total >= 250 && evteTec$lastLogged.get() < total - 250
                && evteTec$lastLogged.compareAndSet(evteTec$lastLogged.get(), total)) {
            EvteTecOptimization.LOGGER.info("[Structure OMG P7d] {} hits, {} misses ({}% hit rate) | {} | {} writes refused",
                    evteTec$hits.get(), evteTec$misses.get(), Math.round(evteTec$hits.get() * 100.0 / total), FastNbt.describe(), evteTec$writeRefused.get());
        }
    }

    private static void evteTec$logTrim(long total, long value) {
        // Same throttle as the cache log, kept on its own counter so the two summaries do not hold
        // each other back.
        if (total >= 250 && evteTec$trimLastLogged.get() < total - 250
                && evteTec$trimLastLogged.compareAndSet(evteTec$trimLastLogged.get(), total)) {
            EvteTecOptimization.LOGGER.info("[Structure OMG P7e] {} hits, {} misses ({}% hit rate), {} fallbacks",
                    evteTec$trimHits.get(), evteTec$trimMisses.get(), Math.round(evteTec$trimHits.get() * 100.0 / total),
                    evteTec$trimFallbacks.get());
        }
    }
}
