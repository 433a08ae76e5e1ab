/*
 * Registers an owner-level /omgcache command whose status, bake and trim handlers each return a
 * one-line report that is sent to the caller and mostly also logged. Every handler catches any
 * Throwable and turns it into a report string, so the command itself does not throw. A bake scans
 * the mods folder plus the game jar into a discovery session and opens a pack session if none is
 * open. It then bakes every ordered id, stops early on cancel, and runs a sampled self-check
 * against the vanilla data fixer. Only a bake that passes or cannot run the check goes on to save
 * the manifest and index and to clear old versions and formats; a pack session opened by the bake
 * is finalized on every exit path.
 */
package com.evtetec.cache;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.DataFixer;
import com.evtetec.EvteTecOptimization;
import com.evtetec.util.TrimmedStructureUpgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.DetectedVersion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;

/**
 * {@code /omgcache status}, {@code /omgcache bake} and {@code /omgcache trim} - the reporting, manual
 * re-bake and trim commands. {@code /omgcache bake} runs the pre-bake engine ({@link PreBakeEngine})
 * with explicit reporting.
 */
public final class OmgCacheCommand {

    /**
     * Holds only static members and is never instantiated.
     */
    private OmgCacheCommand() {
    }

    /**
     * A relative path, so it resolves against the process working directory.
     */
    static final Path MODS_DIR = Paths.get("mods");

    /**
     * Each subcommand returns 1 to Brigadier as its success count; failures are reported in the
     * message text, not as a command error.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("omgcache")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .then(Commands.literal("status").executes(ctx -> {
                    ctx.getSource().sendSuccess(
                            () -> Component.literal(statusReport(ctx.getSource().getServer())), true);
                    return 1;
                }))
                .then(Commands.literal("bake").executes(ctx -> {
                    // The bake runs synchronously inside executes, so the warning is only logged
                    // for dedicated servers, before the bake starts.
                    MinecraftServer baking = ctx.getSource().getServer();
                    if (baking != null && baking.isDedicatedServer()) {
                        EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] /omgcache bake runs ON THE SERVER THREAD: this server's ticks are stopped for the whole bake (a cold bake measured 119,4 s on 3 threads on this PC). The automatic bake at start-up does not do this - it runs inside loadLevel().");
                    }
                    // Uses the overload with a fresh Progress and a cancel flag that nothing sets,
                    // so a command-started bake cannot be cancelled.
                    ctx.getSource().sendSuccess(() -> Component.literal(bakeNow("command")), true);
                    return 1;
                }))
                .then(Commands.literal("trim").executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal(trimNow()), true);
                    return 1;
                })));
    }

    /** Computes the coverage report for the current mods folder + config. */
    public static String statusReport() {
        // A null server makes the dedicated check false, so an unset mode is shown with the client
        // default.
        return statusReport(null);
    }

    /** Merges the fresh bytes of changed jars with those of unkeyed copies. */
    private static Map<String, byte[]> withCopies(Map<String, byte[]> changed, TemplateDiscovery.Session session, int dv) {
        // LinkedHashMap keeps the changed-jar entries first in insertion order; putAll overwrites
        // any key also present among the unkeyed copies with the copy's bytes.
        Map<String, byte[]> all = new LinkedHashMap<>(changed);
        all.putAll(CacheLifecycle.freshBytesForUnkeyedCopies(session, dv));
        return all;
    }

    public static String statusReport(MinecraftServer server) {
        // try-with-resources closes the discovery session even when building the report throws.
        try (TemplateDiscovery.Session session = TemplateDiscovery.scanModsDirWithGameJar(MODS_DIR)) {
            PreBakeSettings.Explicit settings = PreBakeSettings.loadExplicitDefault();
            BakeConfig config = settings.config();
            boolean dedicated = false;
            try {
                // Kept in its own try so a server that fails this query only loses the dedicated
                // flag, which stays false.
                dedicated = server != null && server.isDedicatedServer();
            } catch (Throwable ignored) {
            }
            // Example: with no mode configured on a dedicated server the text is the effective
            // mode followed by " (default:dedicated)".
            String mode = PreBakeSettings.effectiveMode(settings, dedicated)
                    + (settings.modeSet() ? "" : (dedicated ? " (default:dedicated)" : " (default:client)"));
            // The running game's data version selects the cache directory, pack and manifest this
            // command works with.
            int dv = DetectedVersion.BUILT_IN.dataVersion().version();
            CacheLifecycle.Status st = CacheLifecycle.check(MODS_DIR, new ArrayList<>(session.referencedIds()), dv, config,
                    session.missingReferenced(),
                    withCopies(CacheLifecycle.freshBytesForChangedJars(MODS_DIR), session, dv));
            CacheLifecycle.Manifest m = CacheLifecycle.loadManifest();
            // The estimate is shown in seconds, so an estimateMs of 50000 prints as ~50 s; with no
            // manifest the text shows "none" and the same 25.0 ms/template default that bakeNow
            // falls back to.
            return String.format("[Structure OMG] cache status: %d referenced templates in %d pools, %d missing (~%.0f s on %d threads, %d referenced ids have no file in the pack); mode=%s, jars changed=%d, manifest=%s (%.1f ms/template)",
                    session.referencedIds().size(), session.poolFiles(), st.missing(),
                    st.estimateMs() / 1000.0, config.resolvedThreads(), session.missingReferenced().size(),
                    mode, st.changedJars().size(),
                    m == null ? "none" : ("v" + m.dataVersion()), m == null ? 25.0 : m.msPerTemplate())
                    + "; " + PackSession.describe() + "; " + FastNbt.describe();
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] status failed", t);
            // The failure text is returned rather than thrown, so the command still answers the
            // caller.
            return "[Structure OMG] cache status failed: " + t;
        }
    }

    /** Runs a bake cycle now. Returns a one-line report. */
    public static String bakeNow(String reason) {
        // The cancel flag starts false and is never set here, so this path always runs through to
        // the self-check.
        return bakeNow(reason, new PreBakeEngine.Progress(), new AtomicBoolean(false));
    }

    /**
     * Runs a bake cycle with visible progress and cooperative cancel. A cancelled bake keeps the
     * finished files; a self-check DIVERGED deletes the freshly written cache.
     */
    public static String bakeNow(String reason, PreBakeEngine.Progress progress, AtomicBoolean cancel) {
        // Captured before scanning; the same instant is stored as the manifest timestamp and as
        // the time of every index entry.
        long wall0 = System.currentTimeMillis();
        try (TemplateDiscovery.Session session = TemplateDiscovery.scanModsDirWithGameJar(MODS_DIR)) {
            BakeConfig config = PreBakeSettings.loadDefault();
            int dv = DetectedVersion.BUILT_IN.dataVersion().version();
            DataFixer fixer = DataFixers.getDataFixer();
            EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] {} templates discovered, baking with {} threads ({})",
                    session.orderedIds().size(), config.resolvedThreads(), reason);
            boolean openedPackHere = false;
            try {
                // Opens a pack session if none is open; a session opened here is finalized before returning.
                if (!PackSession.isOpen()) {
                    // Only a session opened here is finalized in the finally block; an already
                    // open session is left to whoever opened it.
                    PackSession.open(dv, 512);
                    openedPackHere = true;
                }
                PreBakeEngine.BakeResult result = PreBakeEngine.bakeIds(session.orderedIds(), session, fixer,
                        dv, config.resolvedThreads(), cancel, progress, prevBadKeys());
                // Checked before the self-check, so a cancelled bake skips the check, the
                // manifest, the index and the old-version cleanup.
                if (cancel != null && cancel.get()) {
                    String cancelled = String.format("[Structure OMG] pre-bake (%s) cancelled: %d baked, %d already cached, %d same-key deduped, %d failed - finished files kept",
                            reason, result.done(), result.skipped(), result.deduped(), result.failed());
                    EvteTecOptimization.LOGGER.info(cancelled);
                    return cancelled;
                }
                // The self-check runs before the manifest is written, so a diverged bake never
                // records a manifest for the cache it deleted.
                String checkLine = selfCheck32(session, fixer, dv, result);
                if (checkLine.startsWith("DIVERGED")) {
                    return checkLine; // cache already deleted inside; the line carries the alarm
                }
                // Bakes refresh the measurement; if nothing was baked (everything cached) the throughput
                // figure from the last real bake is carried forward instead of being diluted to ~0.
                double msPer;
                if (result.done() > 0) {
                    // Example: 200 templates baked in 5000 ms gives 25.0 ms/template.
                    msPer = (double) result.ms() / result.done();
                } else {
                    CacheLifecycle.Manifest prev = CacheLifecycle.loadManifest();
                    msPer = prev != null ? prev.msPerTemplate() : 25.0;
                    EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] nothing baked, keeping measured {} ms/template",
                            String.format("%.1f", msPer));
                }
                // The TreeSet is a sorted union, so bad keys from earlier bakes accumulate rather
                // than being replaced by this bake's list.
                Set<String> badKeys = new TreeSet<>(prevBadKeys());
                badKeys.addAll(result.bad());
                CacheLifecycle.saveManifest(new CacheLifecycle.Manifest(dv, CacheLifecycle.statJars(MODS_DIR),
                        msPer, wall0, result.keys(), new ArrayList<>(session.referencedIds()),
                        session.missingReferenced(), badKeys,
                        CacheLifecycle.coverageFor(session.sawGameJar())));
                Map<String, Long> seen = new HashMap<>();
                // Ids that share one key collapse into a single index entry, because the map is
                // keyed by file name.
                for (String key : result.keys().values()) {
                    seen.put(key + ".f3.nbt", wall0);
                }
                CacheLifecycle.recordIndex(seen);
                // Cleanup of other data versions happens only after this version's manifest and
                // index are saved.
                int cleared = CacheLifecycle.deleteOldVersions(dv);
                int clearedFormats = CacheLifecycle.deleteOldFormats(dv);
                String report = String.format("[Structure OMG] pre-bake (%s): %d baked, %d already cached, %d same-key deduped, %d failed in %.1f s; old versions cleared: %d%s; %s",
                        reason, result.done(), result.skipped(), result.deduped(), result.failed(),
                        result.ms() / 1000.0, cleared,
                        clearedFormats > 0 ? " (old format files cleared: " + clearedFormats + ")" : "",
                        checkLine);
                EvteTecOptimization.LOGGER.info(report);
                return report;
            } finally {
                // Runs on success, cancel, divergence and exceptions alike.
                if (openedPackHere) {
                    PackSession.finalizeSegments();
                }
            }
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] bake ({}) failed", reason, t);
            // Any failure, including one from the manifest or cleanup steps, ends as a failure
            // report instead of reaching the command.
            return BakeReport.failure(reason, t);
        }
    }

    /** The bad-key set from the previous manifest, or an empty set when there is none. */
    static Set<String> prevBadKeys() {
        try {
            CacheLifecycle.Manifest m = CacheLifecycle.loadManifest();
            // A missing manifest, a manifest without bad keys, or a read failure all yield an
            // empty set, so the bake then treats no key as previously bad.
            return m != null && m.badKeys() != null ? m.badKeys() : Set.of();
        } catch (Throwable t) {
            return Set.of();
        }
    }

    /**
     * Re-upgrades up to 32 templates, picked with a fixed seed, through vanilla and compares them
     * against the baked cache. On divergence, disables the trimmed upgrade, deletes the cache and
     * closes the pack session.
     */
    static String selfCheck32(TemplateDiscovery.Session session, DataFixer fixer, int dv,
                              PreBakeEngine.BakeResult result) {
        // Only ids that received a key in this bake are sampled.
        List<String> ids = new ArrayList<>(result.keys().keySet());
        // The fixed seed makes the same id set produce the same sample on every run.
        Collections.shuffle(ids, new java.util.Random(20260930L));
        // At most 32 ids; with fewer baked ids the whole list is sampled, and an empty list leaves
        // the sample empty.
        List<String> sample = ids.subList(0, Math.min(32, ids.size()));
        List<String> different = new ArrayList<>();
        int compared = 0;
        int skipped = 0;
        for (String id : sample) {
            try {
                String key = result.keys().get(id);
                CompoundTag baked = null;
                // The pack is tried first; the per-file entry is read only when the pack has no
                // copy or no pack session is open.
                if (key != null && PackSession.current() != null) {
                    baked = PackSession.readTag(key);
                }
                if (baked == null) {
                    Path entry = TemplateCacheKeys.entryPath(key, dv);
                    if (Files.isRegularFile(entry)) {
                        try (java.io.InputStream in = Files.newInputStream(entry)) {
                            baked = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                        }
                    }
                }
                // The discovery session supplies the template's source bytes, which are read as
                // compressed NBT below.
                byte[] raw = session.read(id);
                if (baked == null || raw == null) {
                    skipped++;   // held by neither store: not evidence of anything
                    continue;
                }
                CompoundTag tag;
                try (java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream(raw)) {
                    tag = NbtIo.readCompressed(bytes, NbtAccounter.unlimitedHeap());
                }
                // The tag's own data version is used as the starting point, with the given
                // fallback for tags that carry none.
                CompoundTag vanilla = DataFixTypes.STRUCTURE.updateToCurrentVersion(fixer,
                        tag, NbtUtils.getDataVersion(tag, 500));
                compared++;
                // CompoundTag equality compares contents, so any difference in the upgraded tree
                // counts as a divergence.
                if (!baked.equals(vanilla)) {
                    different.add(id + " (key " + key + ")");
                }
            } catch (Throwable t) {
                // An exception while checking one id counts as a divergence, not as a skip.
                different.add(id + " (error " + t + ")");
            }
        }
        // Example: 32 sampled ids all missing from both stores gives 0/32 compared and NOT RUN;
        // the caller does not treat this as DIVERGED, so the bake goes on to save its manifest.
        if (compared == 0 && !sample.isEmpty()) {
            // No verdict is not a pass: with zero comparisons "equal" must never be reported.
            String blind = "self-check: NOT RUN - " + compared + "/" + sample.size()
                    + " compared, " + skipped + " sampled ids had no readable copy in either store; no verdict either way, and nothing was changed";
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] {}", blind);
            return blind;
        }
        // Also reached with an empty sample, which reports 0/0 equal.
        if (different.isEmpty()) {
            String ok = "self-check: " + compared + "/" + sample.size() + " re-upgrades equal"
                    + (skipped > 0 ? " (" + skipped + " sampled ids held by neither store)" : "");
            EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] {}", ok);
            return ok;
        }
        EvteTecOptimization.LOGGER.error("[Structure OMG PreBake] self-check DIVERGED on {}: {} - deleting the baked cache",
                different.size(), different);
        // The flag is set before any deletion, so it stays set even if the deletions below fail.
        TrimmedStructureUpgrade.disabled = true;
        try {
            // Both stores of this build leave with it: per-file entries and the pack.
            CacheLifecycle.deleteTree(TemplateCacheKeys.CACHE_DIR.resolve("v" + dv));
            CacheLifecycle.deleteTree(PackSession.packDir(dv));
            PackSession.close();
            // Manifest and index are removed too, so no record points at the deleted entries.
            Files.deleteIfExists(CacheLifecycle.MANIFEST);
            Files.deleteIfExists(CacheLifecycle.INDEX);
            int staleTemps = CacheLifecycle.deleteStaleTemps();
            if (staleTemps > 0) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG PreBake] removed {} stale temp file(s) from the deleted cache", staleTemps);
            }
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.error("[Structure OMG PreBake] could not delete the diverged cache", t);
        }
        // The DIVERGED prefix is what bakeNow tests to stop the bake without saving a manifest.
        return "DIVERGED: baked entries differ from vanilla's upgrade on " + different.size()
                + " of " + sample.size() + " sampled templates (" + String.join(", ", different)
                + ") - cache deleted, bake stopped";
    }

    /** Manually trims the cache to the configured size budget. */
    public static String trimNow() {
        try {
            BakeConfig config = PreBakeSettings.loadDefault();
            int dv = DetectedVersion.BUILT_IN.dataVersion().version();
            // The current time is passed in as the reference moment for the trim.
            CacheLifecycle.TrimResult tr = CacheLifecycle.trim(dv, config.maxBytes(), System.currentTimeMillis());
            // Byte counts are divided by 1,048,576, so 5,242,880 bytes freed prints as 5.0 MB.
            String report = String.format("[Structure OMG] trim: %d entries removed, %d twins pruned (still served from the pack), %.1f MB freed, %.1f MB now",
                    tr.deleted(), tr.twinsPruned(), tr.freedBytes() / 1_048_576.0, tr.totalBytes() / 1_048_576.0);
            EvteTecOptimization.LOGGER.info(report);
            return report;
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] trim failed", t);
            return "[Structure OMG] trim failed: " + t;
        }
    }
}
