package com.evtetec.cache;

import com.mojang.datafixers.DataFixer;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.StartSizeIndex;
import com.evtetec.util.TrimmedStructureUpgrade;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Offline pre-bake: runs every template through the DFU trimmed upgrade and
 * into pack segments, on a dedicated pool of low-priority worker threads. The
 * default pool is {@code availableProcessors - 1} (at least one).
 */
public final class PreBakeEngine {
    private PreBakeEngine() {
    }

    /** One template handed to the engine: its id and the gzip NBT. */
    public record TemplateInput(String id, byte[] raw) {}

    /** How often the waiting submitter re-checks the cancel flag and the
     * stall clock. */
    private static final long WATCH_TICK_S = 5L;

    /** Bounds of one pack segment written by the bake. */
    private static final int PACK_SEGMENT_ENTRIES = 512;

    private static final long PACK_SEGMENT_BYTES = 8L * 1024 * 1024;

    /** Detects a bake that has stopped producing results and reports it once, loudly.
     *
     * The progress signature moves every time a template finishes, and it does
     * not move when the pool wedges. When it has stood still for the stall
     * threshold the bake stops waiting.
     *
     * <p>Recovery is a stop, not a thread kill: worker threads still alive are
     * left alone. */
    private static final class StallWatch {
        private final Progress p;
        /** Rescue attempt for a wedged DFU rewrite, ticked on every check. */
        private final DfuRewriteRescue rescue = new DfuRewriteRescue();
        /** Abort this long without a finished template. Default 300 s, at
         * least 5 s. Override -Dstructure_omg_optimization.prebake_stall_seconds. */
        private final long abortAfterNs = java.util.concurrent.TimeUnit.SECONDS.toNanos(
                Math.max(5, Integer.getInteger("structure_omg_optimization.prebake_stall_seconds", 300)));
        /**
         * MIN_VALUE differs from any real signature, so the first tick always counts as movement
         * and starts the clock.
         */
        private long lastSignature = Long.MIN_VALUE;
        private long lastMoveNs = System.nanoTime();
        volatile boolean aborted;

        StallWatch(Progress p) {
            this.p = p;
        }

        /** @return true once the bake must stop; false to keep waiting. */
        boolean tick() {
            if (aborted) {
                return true;
            }
            rescue.tick();
            // A sum of the four terminal counters; it rises whenever any template finishes,
            // whichever way it ends.
            long signature = p.done.get() + p.skipped.get() + p.failed.get() + p.deduped.get();
            long now = System.nanoTime();
            if (signature != lastSignature) {
                lastSignature = signature;
                lastMoveNs = now;
                return false;
            }
            if (now - lastMoveNs < abortAfterNs) {
                return false;
            }
            // Latched: once set, every later tick returns true without logging again, and the
            // submit loop stops handing out work.
            aborted = true;
            // the stacks of the first few worker threads go into the stall report
            StringBuilder stuck = new StringBuilder();
            int shown = 0;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e
                    : Thread.getAllStackTraces().entrySet()) {
                // Matched by the pool's thread name, so any other thread bearing that name is
                // included as well.
                if (shown < 3 && "EvteTec-PreBake".equals(e.getKey().getName())) {
                    shown++;
                    stuck.append("\n  ").append(e.getKey().getState()).append(':');
                    StackTraceElement[] st = e.getValue();
                    for (int i = 0; i < Math.min(st.length, 14); i++) {
                        stuck.append("\n    at ").append(st[i]);
                    }
                }
            }
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG PreBake] STALLED: no template finished for {} s ({} done, {} skipped, {} failed of {});"
                    + " stopped waiting. The unbaked templates stay on the on-the-fly path and the next bake retries them."
                    + " Worker threads still alive are left alone (not interrupted). DFU rescue: available={}, released={}."
                    + " Stuck worker stacks (first 3):{}",
                    java.util.concurrent.TimeUnit.NANOSECONDS.toSeconds(now - lastMoveNs),
                    p.done.get(), p.skipped.get(), p.failed.get(), p.total.get(),
                    rescue.available(), rescue.releasedTotal(), stuck);
            return true;
        }
    }

    /** Live counters, exposed for logging and tests. */
    public static final class Progress {
        /** Members handed to the bake. */
        public final AtomicLong total = new AtomicLong();
        public final AtomicLong done = new AtomicLong();
        public final AtomicLong skipped = new AtomicLong();
        public final AtomicLong failed = new AtomicLong();
        /** How bakes split by the upgrade report: the trimmed path, the
         * full-upgrade fallback, or neither (gated). */
        public final AtomicLong trimmed = new AtomicLong();
        public final AtomicLong fallback = new AtomicLong();
        public final AtomicLong gated = new AtomicLong();

        /** Members whose upgrade came back value-equal to the source, so the
         * source gzip was stored untouched. */
        public final AtomicLong reused = new AtomicLong();

        /** Summed time spent deciding whether a member was a no-op: the
         * {@code copy()} before the upgrade and the {@code equals} after it. */
        public final AtomicLong gateNs = new AtomicLong();

        /** Members whose raw gzip bytes matched a key already claimed in the
         * same pass. Counted as neither done nor failed. */
        public final AtomicLong deduped = new AtomicLong();

        /** Work that reached one of the four terminal paths: done, skipped,
         * failed or deduped. */
        public long finished() {
            return done.get() + skipped.get() + failed.get() + deduped.get();
        }

        /** Summed (NOT wall-clock) nanoseconds spent in each stage. */
        public final AtomicLong readNs = new AtomicLong();

        public final AtomicLong parseNs = new AtomicLong();
        public final AtomicLong upgradeNs = new AtomicLong();
        public final AtomicLong writeNs = new AtomicLong();
        /** The part of the write stage that runs on every worker in parallel:
         * producing the member bytes. */
        public final AtomicLong parallelWriteNs = new AtomicLong();
        /** The serialised part of the write stage: time spent inside
         * {@code packs.add}. */
        public final AtomicLong packAddNs = new AtomicLong();

        /** Histogram buckets per octave of upgrade time. */
        public static final int BITS_PER_OCTAVE = 4;

        public static final int BINS = 160;
        public final java.util.concurrent.atomic.AtomicLongArray upgradeHist =
                new AtomicLongArray(BINS);

        /** Histogram bucket of one upgrade time: four buckets per power of
         * two, clamped to the last bin. */
        public static int upgradeBucket(long nanos) {
            if (nanos <= 0) {
                return 0;
            }
            // Index of the highest set bit: 1000 ns gives bit 9, since 512 <= 1000 < 1024.
            int bit = 63 - Long.numberOfLeadingZeros(nanos);
            // 4 * 40 = 160, so times of 2^40 ns and above all land in bin 159.
            if (BITS_PER_OCTAVE * bit >= BINS) {
                return BINS - 1;
            }
            int subBits = 2;
            int sub = bit < subBits ? 0
                    : (int) ((nanos >>> (bit - subBits)) & ((1 << subBits) - 1));
            return BITS_PER_OCTAVE * bit + sub;
        }

        /** The smallest value a bucket can hold, so a median printed from the
         * histogram is always a value that was actually possible and never an
         * over-read. */
        public static long upgradeBucketFloor(int bucket) {
            int bit = bucket / BITS_PER_OCTAVE;
            int sub = bucket % BITS_PER_OCTAVE;
            // Bucket 39 gives bit 9, sub 3: 512 + 3*512/4 = 896, the least value mapped there,
            // below the 1000 that landed there.
            return (1L << bit) + sub * (1L << bit) / BITS_PER_OCTAVE;
        }

        public long upgradeMedianNanos() {
            long total = 0;
            for (int i = 0; i < BINS; i++) {
                total += upgradeHist.get(i);
            }
            if (total == 0) {
                return 0;
            }
            // walk down from the slowest bucket until half the samples are covered
            long target = (total + 1) / 2;
            long seen = 0;
            // Walks from the slowest bin, so with an even count the returned bucket is the upper
            // median's; the result is that bucket's floor.
            for (int i = BINS - 1; i >= 0; i--) {
                seen += upgradeHist.get(i);
                if (seen >= target) {
                    return upgradeBucketFloor(i);
                }
            }
            // Only reached if the counts changed between the two passes, since the first pass
            // already saw the total.
            return 1L;
        }

        public long upgradeSamples() {
            long total = 0;
            for (int i = 0; i < BINS; i++) {
                total += upgradeHist.get(i);
            }
            return total;
        }
    }

    /** {@code keys} maps every readable member's id to the store key of its
     * source bytes. {@code bad} holds every key that failed deterministically
     * during this bake, previously-bad keys included. */
    public record BakeResult(long done, long skipped, long failed, long trimmed,
                             long fallback, long deduped, long ms,
                             java.util.Map<String, String> keys,
                             java.util.Set<String> bad) {}

    /**
     * One-shot bake over pre-read members; the first input of a duplicated id
     * wins.
     */
    public static BakeResult bake(List<TemplateInput> inputs, DataFixer fixer, int dataVersion, int threads,
                                  AtomicBoolean cancel, Progress progress) {
        Map<String, byte[]> byId = new HashMap<>(inputs.size() * 2);
        for (TemplateInput t : inputs) {
            // A later input with the same id is dropped here, but the id list below still holds
            // it, so it is read again and counted as a duplicate.
            byId.putIfAbsent(t.id(), t.raw());
        }
        return bakeIds(inputs.stream().map(TemplateInput::id).toList(), byId::get,
                fixer, dataVersion, threads, cancel, progress, null);
    }

    /**
     * Pull-based bake: {@code source.read} is called on a pool worker per
     * member. A {@code null} return counts as absent (skipped) without
     * entering the pipeline.
     */
    public static BakeResult bakeIds(List<String> ids, BytesSource source, DataFixer fixer,
                                     int dataVersion, int threads, AtomicBoolean cancel,
                                     Progress progress, Set<String> knownBad) {
        long t0 = System.nanoTime();
        // With 8 processors and threads=0 the pool gets 7 workers; a single processor still gets
        // 1.
        int n = threads > 0 ? threads : Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        Progress p = progress != null ? progress : new Progress();
        // id-to-key map returned with the result
        ConcurrentHashMap<String, String> keys = new ConcurrentHashMap<>();
        // Claims keys by putIfAbsent, so exactly one worker bakes a byte-identical source and the
        // rest are counted as deduped.
        ConcurrentHashMap<String, Boolean> baking = new ConcurrentHashMap<>();
        // keys that failed deterministically this pass, known-bad ones included
        Set<String> bad = ConcurrentHashMap.newKeySet();
        // Set.of() is an immutable empty set, so contains is false for every key when no known-bad
        // set is given.
        Set<String> badKnown = knownBad != null ? knownBad : java.util.Set.of();
        // Added rather than set, so a shared Progress accumulates over several bakes.
        p.total.addAndGet(ids.size());
        // pack segments for every member baked in this pass
        PackSegmentWriter packs = new PackSegmentWriter(
                PACK_SEGMENT_ENTRIES, PACK_SEGMENT_BYTES, false, dataVersion);
        StallWatch watch = new StallWatch(p);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS,
                // bounded queue: when it is full the submitter waits in the
                // rejection handler below
                new ArrayBlockingQueue<>(256),
                r -> {
                    Thread t = new Thread(r, "EvteTec-PreBake");
                    // Daemon threads, so a wedged worker that is left running does not keep the
                    // JVM alive.
                    t.setDaemon(true);
                    // below normal priority
                    t.setPriority(Thread.MIN_PRIORITY + 1);
                    return t;
                },
                (task, executor) -> {
                    // Called when the queue is full; the timed offer re-checks
                    // the cancel flag and the stall clock instead of blocking
                    // forever behind a wedged pool.
                    try {
                        while (true) {
                            // Runs on the submitting thread; a task that the cancel or stall check
                            // gives up on is dropped, never run and never counted.
                            if (executor.getQueue().offer(task, WATCH_TICK_S, TimeUnit.SECONDS)) {
                                return;
                            }
                            if ((cancel != null && cancel.get()) || watch.tick()) {
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
        for (String id : ids) {
            // Checked before each submit, so cancellation stops the handout of new ids while
            // queued work still drains.
            if ((cancel != null && cancel.get()) || watch.aborted) {
                break;
            }
            // one unreadable file must never take the worker thread down; count
            // it and move on, the on-the-fly path keeps serving it
            pool.execute(() -> {
                long r0 = System.nanoTime();
                byte[] raw;
                try {
                    raw = source.read(id);
                    p.readNs.addAndGet(System.nanoTime() - r0);
                } catch (Throwable t) {
                    // Only the first three read failures are logged, so the count keeps growing
                    // without flooding the log.
                    long f = p.failed.incrementAndGet();
                    if (f <= 3) {
                        EvteTecOptimization.LOGGER.warn(
                                "[Structure OMG PreBake] cannot read {}: {} (left to on-the-fly path)", id, t.toString());
                    }
                    return;
                }
                if (raw == null) {
                    p.skipped.incrementAndGet();
                    return;
                }
                // key by source bytes, so byte-identical duplicates are baked once
                String key = TemplateCacheKeys.keyForBytes(raw);
                // Recorded before the dedupe check, so every readable id maps to its key,
                // duplicates and known-bad ones included.
                keys.put(id, key);
                if (baking.putIfAbsent(key, Boolean.TRUE) != null) {
                    p.deduped.incrementAndGet();
                    return;
                }
                // a key that failed in an earlier bake fails again without a bake
                if (badKnown.contains(key)) {
                    p.failed.incrementAndGet();
                    bad.add(key);
                    return;
                }
                bakeOne(id, key, raw, fixer, dataVersion, p, bad, packs);
            });
        }
        pool.shutdown();
        try {
            // the timed wait is the poll cadence for cancellation and the stall watch
            do {
                // A true result means every task finished; otherwise the loop ends only when the
                // stall watch gives up.
                if (pool.awaitTermination(WATCH_TICK_S, TimeUnit.SECONDS)) {
                    break;
                }
                if (cancel != null && cancel.get()) {
                    // drop the queued templates that have not started
                    pool.getQueue().clear();
                }
            } while (!watch.tick());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interrupts the workers, unlike the stall path, which leaves them alone.
            pool.shutdownNow();
        }
        // Runs even after a stall, while workers may still be adding to the writer.
        packs.close();
        // members the writer dropped are cached nowhere this session
        List<String> uncached = packs.takeDropped();
        if (!uncached.isEmpty()) {
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG PreBake] {} member(s) reached NEITHER store and stay uncached this session (first: {})",
                    uncached.size(), uncached.get(0));
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        EvteTecOptimization.LOGGER.info(
                "[Structure OMG PreBake] {} templates in {} s: {} baked, {} already cached, {} failed"
                + " (trimmed {}, fallback {}, gated {}, same-key deduped {}, REUSED {} stored as the template's own gzip)",
                p.total.get(), String.format("%.1f", ms / 1000.0),
                p.done.get(), p.skipped.get(), p.failed.get(),
                p.trimmed.get(), p.fallback.get(), p.gated.get(), p.deduped.get(), p.reused.get());
        EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] {}", packs.describe());
        // Stage split: the summed stage times in ms and their share of the total.
        // Each is a SUM of time across workers, so with T workers their sum is up
        // to T times the wall time: a share says where the bake's thread-time goes.
        long ru = p.readNs.get();
        long pa = p.parseNs.get();
        long up = p.upgradeNs.get();
        long wr = p.writeNs.get();
        // At least 1 so the percentages below never divide by zero when nothing was timed.
        long sum = Math.max(1L, ru + pa + up + wr);
        EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] B-49 reuse gate: {} of {} baked members reused, "
                        + "decision cost {} ms of {} ms summed across the four stages ({}%), "
                        + "which is NOT part of that sum",
                p.reused.get(), Math.max(1, p.done.get()), p.gateNs.get() / 1_000_000L,
                sum / 1_000_000L, p.gateNs.get() * 100 / sum);
        EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] stage split: read {} ms ({}%), parse {} ms "
                        + "({}%), upgrade {} ms ({}%), write {} ms ({}%)",
                ru / 1_000_000L, ru * 100 / sum, pa / 1_000_000L, pa * 100 / sum,
                up / 1_000_000L, up * 100 / sum, wr / 1_000_000L, wr * 100 / sum);
        // the summed upgrade time grows with the worker count, so the median is printed too
        EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] upgrade per template: median {} us over {} samples "
                        + "(a sum that grows with thread count cannot tell throughput from cost)",
                p.upgradeMedianNanos() / 1000L, p.upgradeSamples());
        // the write stage split into its parallel part and the serialised packs.add
        EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] write stage split: parallel {} ms (gzip only "
                        + "since B-27/H1; gzip + temp file + atomic move before), SERIALISED "
                        + "packs.add {} ms ({} % of the write stage, {} % of the summed stage)",
                p.parallelWriteNs.get() / 1_000_000L, p.packAddNs.get() / 1_000_000L,
                p.writeNs.get() > 0 ? p.packAddNs.get() * 100 / p.writeNs.get() : 0,
                sum > 0 ? p.packAddNs.get() * 100 / sum : 0);
        return new BakeResult(p.done.get(), p.skipped.get(), p.failed.get(), p.trimmed.get(),
                p.fallback.get(), p.deduped.get(), ms, java.util.Map.copyOf(keys), java.util.Set.copyOf(bad));
    }

    private static void bakeOne(String id, String key, byte[] raw, DataFixer fixer, int v,
                                Progress p, Set<String> bad, PackSegmentWriter packs) {

        try {
            // Checked only for keys that are neither duplicate nor known bad; an existing cache
            // entry counts as skipped, not done.
            if (CacheLifecycle.isCached(key, v)) {
                p.skipped.incrementAndGet();
                return;
            }
            long s0 = System.nanoTime();
            // Parse the source into a CompoundTag, then upgrade the tag, then
            // write it out.
            CompoundTag tag;
            try (ByteArrayInputStream in = new ByteArrayInputStream(raw)) {
                tag = NbtIo.readCompressed(in,
                        NbtAccounter.unlimitedHeap());
            } catch (Throwable t) {
                // an unparseable source is struck for later bakes; errors are not
                if (t instanceof Exception) {
                    bad.add(key);
                }
                long f = p.failed.incrementAndGet();
                if (f <= 3) {
                    EvteTecOptimization.LOGGER.warn(
                            "[Structure OMG PreBake] cannot bake {}: {} (left to on-the-fly path)", id, t.toString());
                }
                return;
            }
            long s1 = System.nanoTime();
            p.parseNs.addAndGet(s1 - s0);
            // record this template's size from the unmodified source tag
            StartSizeIndex.learnFromTag(raw, tag);
            // snapshot for the no-op check after the upgrade; its cost is billed
            // to the gate rather than to the upgrade
            long gc0 = System.nanoTime();
            CompoundTag identitySnapshot = tag.copy();
            long copyNs = System.nanoTime() - gc0;
            // 500 is the version assumed for a tag that records none.
            int version = NbtUtils.getDataVersion(tag, 500);
            // upgrade from the template's recorded data version (500 when absent)
            TrimmedStructureUpgrade.UpgradeReportedResult result = TrimmedStructureUpgrade.upgradeTrimmedReportedAndGet(
                    DataFixTypes.STRUCTURE, fixer, tag, version);
            long s2 = System.nanoTime();
            // the snapshot copy is not upgrade time
            p.upgradeNs.addAndGet(s2 - s1 - copyNs);
            // Value-equal reuse gate: if the upgrade left the tree untouched,
            // the source bytes are reused.
            boolean identity = false;
            long eq0 = System.nanoTime();
            try {
                identity = identitySnapshot != null && identitySnapshot.equals(result.upgraded);
            } catch (Throwable t) {
                // Any failure in the comparison means the upgraded tag is gzipped anew instead of
                // reusing the source.
                identity = false;
            }
            long eqNs = System.nanoTime() - eq0;
            // one field for both halves of the reuse test
            p.gateNs.addAndGet(copyNs + eqNs);
            // per-member upgrade time histogram
            p.upgradeHist.incrementAndGet(Progress.upgradeBucket(s2 - s1 - copyNs));
            // The report is read in priority order: a trimmed count wins over a fallback count;
            // neither counts as gated.
            if(result.report[0] > 0) p.trimmed.incrementAndGet();
            else if(result.report[2] > 0) p.fallback.incrementAndGet();
            else p.gated.incrementAndGet();

            // member bytes: the source gzip when reused, otherwise the upgraded
            // tag gzipped
            long w0 = System.nanoTime();
            byte[] member;
            if (identity) {
                // The stored member is then the source bytes unchanged, keyed by those same bytes.
                member = raw;
                p.reused.incrementAndGet();
            } else {
                member = TemplateCacheStore.fastGzipBytes(result.upgraded);
            }
            long w1 = System.nanoTime();
            // the parallel part and the serialised packs.add are timed apart
            p.parallelWriteNs.addAndGet(w1 - w0);
            // The one serialised step; its time is kept apart so contention among workers shows
            // up.
            packs.add(key, member);
            long w2 = System.nanoTime();
            p.packAddNs.addAndGet(w2 - w1);
            // the gate's costs are subtracted so they are not billed as write time
            p.writeNs.addAndGet(w2 - s2 - copyNs - eqNs);
            p.done.incrementAndGet();
        } catch (Throwable t) {
            long f = p.failed.incrementAndGet();
            if (f <= 3) {
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG PreBake] cannot bake {}: {} (left to on-the-fly path)", id, t.toString());
            }
            // the stack of the first failure is logged in full
            if (f == 1) {
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG PreBake] stack of the first failure ({}):", id, t);
            }
            // failures here are not entered into `bad`, so the next bake retries them
        }
    }

}
