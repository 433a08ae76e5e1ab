package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.PackSession;
import com.evtetec.cache.TemplateCacheKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.DetectedVersion;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Counts which templates are asked for and keeps the most frequent ones in
 * {@code hotset.txt}, so they can be loaded in the background when the next
 * server starts.
 *
 * <ul>
 *   <li>{@link #record} counts a request.</li>
 *   <li>{@link #save} merges the counts into the file at shutdown.</li>
 *   <li>{@link #preload} loads the top entries on daemon threads.</li>
 * </ul>
 */
public final class TemplateHotSet
{
    /**
     * Only the top 6000 entries are written back; the rest lose their counts for good.
     */
    private static final int KEEP = 6000;

    private static final int PRELOAD = Integer.getInteger(
            "structure_omg_optimization.hotset_preload", 800);

    /** id -> how often it was asked for in this session. */
    private static final ConcurrentHashMap<String, LongAdder> SEEN =
            new ConcurrentHashMap<>();

    private static volatile boolean hookInstalled;

    private TemplateHotSet() { }

    private static Path file()
    {
        return TemplateCacheKeys.CACHE_DIR.resolve("hotset.txt");
    }

    // ---- recording --------------------------------------------------------

    public static void record(Identifier id)
    {
        if (! OmgOpt.templateHotSet)
        {
            return;
        }

        // Ids are counted as strings, so the file stores them in the same form that
        // Identifier.parse reads back at preload.
        SEEN.computeIfAbsent(id.toString(), k -> new LongAdder()).increment();

        // Double-checked under a lock so that at most one shutdown hook is registered per run.
        if (! hookInstalled)
        {
            synchronized (SEEN)
            {
                if (! hookInstalled)
                {
                    hookInstalled = true;

                    try
                    {
                        Runtime.getRuntime().addShutdownHook(new Thread(
                                TemplateHotSet::save, "EvteTec-HotSetSave"));
                    }
                    catch (RuntimeException e)
                    {
                        // The JVM is already shutting down.
                    }
                }
            }
        }
    }

    private static Map<String, Long> readFile()
    {
        Map<String, Long> m = new HashMap<>();

        try
        {
            for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8))
            {
                int tab = line.indexOf('\t');

                // Lines without a tab, or with the tab first, are skipped; a count that is not a
                // number drops just that line.
                if (tab <= 0)
                {
                    continue;
                }

                try
                {
                    // Splits at the first tab, so an id containing a tab still keeps all of its
                    // text. Duplicate ids are added up.
                    m.merge(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)), Long::sum);
                }
                catch (NumberFormatException ignored) { }
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A missing or unreadable file just means there is no history.
        }

        return m;
    }

    public static void save()
    {
        try
        {
            if (SEEN.isEmpty())
            {
                return;
            }

            // Add to the counts already on disk, so templates not asked for
            // in this session keep their rank.
            Map<String, Long> all = readFile();
            SEEN.forEach((id, n) -> {
                // sumThenReset means a second save in the same run does not add these counts
                // again.
                long delta = n.sumThenReset();

                if (delta > 0)
                {
                    all.merge(id, delta, Long::sum);
                }
            });

            List<Map.Entry<String, Long>> rows = new ArrayList<>(all.entrySet());

            // Sorted with the highest count first; entries with equal counts come in no defined
            // order.
            rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

            var sb = new StringBuilder();

            for (int i = 0; i < Math.min(KEEP, rows.size()); i ++)
            {
                sb.append(rows.get(i).getValue()).append('\t').append(rows.get(i).getKey()).append('\n');
            }

            Path f = file();

            Files.createDirectories(f.getParent());

            // Writes to a temporary file and renames it, so a crash mid-write never leaves a
            // half-written hot set.
            var tmp = f.resolveSibling("hotset.txt.tmp");

            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);

            try
            {
                Files.move(tmp, f, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                // Falls back to a plain move when the file system cannot rename atomically.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Throwable ignored) { }
    }

    public static final AtomicLong PRELOADED = new AtomicLong();

    /** How long the last preload took, in milliseconds. */
    public static final AtomicLong PRELOAD_MS = new AtomicLong();

    /**
     * True on a thread while this class itself is loading a template, so
     * those loads can be told apart from requests by the game.
     */
    public static final ThreadLocal<Boolean> IS_PRELOADING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Loads the most requested templates from the hot set file on background
     * daemon threads. Does nothing while the file is empty or missing.
     */
    public static void preload(MinecraftServer server)
    {
        if (! OmgOpt.templateHotSet)
        {
            return;
        }

        try
        {
            Map<String, Long> all = readFile();

            if (all.isEmpty())
            {
                return;
            }

            List<Map.Entry<String, Long>> rows = new ArrayList<>(all.entrySet());

            rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

            List<String> ids = new ArrayList<>();

            for (int i = 0; i < Math.min(PRELOAD, rows.size()); i ++)
            {
                ids.add(rows.get(i).getKey());
            }

            StructureTemplateManager manager = StructureCompat.get().getStructureTemplateManager(server);

            // A property value below 1 is raised to 1. The default is half the cores, kept between
            // 2 and 6; for example 16 cores give 6 threads and 2 cores give 2.
            int threads = Math.max(1, Integer.getInteger("structure_omg_optimization.hotset_threads",
                    Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() / 2))));

            // Threads take ids from a shared counter; the last one to finish logs the result.
            AtomicInteger next = new AtomicInteger();
            AtomicInteger running = new AtomicInteger(threads);
            long t0 = System.nanoTime();

            for (int t = 0; t < threads; t ++)
            {
                Thread th = new Thread(() -> {
                    try
                    {
                        // If a compiled pack exists, give it a short moment to open first.
                        int dv = DetectedVersion.BUILT_IN.dataVersion().version();

                        // Waits at most 6 x 50 ms = 300 ms, and only when a pack directory exists
                        // for this data version.
                        if (Files.isDirectory(PackSession.packDir(dv)))
                        {
                            for (int w = 0; w < 6 && ! PackSession.isOpen(); w ++)
                            {
                                Thread.sleep(50);
                            }
                        }

                        int i;

                        // Stops early once the hot-set switch is turned off; the ids left over are
                        // just not loaded.
                        while ((i = next.getAndIncrement()) < ids.size() && OmgOpt.templateHotSet)
                        {
                            try
                            {
                                // Set just around the load and cleared in finally, so an exception
                                // cannot leave the flag stuck on the thread.
                                IS_PRELOADING.set(Boolean.TRUE);

                                try
                                {
                                    Optional<StructureTemplate> opt = manager.get(
                                            Identifier.parse(ids.get(i)));

                                    // Only templates that actually exist are counted.
                                    if (opt != null && opt.isPresent())
                                    {
                                        PRELOADED.incrementAndGet();
                                    }
                                }
                                finally
                                {
                                    IS_PRELOADING.set(Boolean.FALSE);
                                }
                            }
                            catch (RuntimeException ignored)
                            {
                                // Invalid id or failed load: skip it.
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                    finally
                    {
                        // Runs even on an interrupt or an error, so the last thread to finish
                        // always logs, whichever one it is.
                        if (running.decrementAndGet() == 0)
                        {
                            PRELOAD_MS.set((System.nanoTime() - t0) / 1_000_000);

                            EvteTecOptimization.LOGGER.info("[Structure OMG hotset] {} of {} remembered " +
                                    "templates built in {} ms before they were asked for ({} threads)",
                                    PRELOADED.get(), ids.size(), PRELOAD_MS.get(), threads);
                        }
                    }
                }, "EvteTec-HotSet-" + t);

                th.setDaemon(true);
                // Lower priority keeps the preload from competing with server threads.
                th.setPriority(Thread.NORM_PRIORITY - 1);
                th.start();
            }
        }
        catch (Throwable t)
        {
            EvteTecOptimization.LOGGER.warn("[Structure OMG hotset] preload not started: {}", t.toString());
        }
    }
}
