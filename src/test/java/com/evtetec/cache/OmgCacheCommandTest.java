/*
 * Runs /omgcache through a real command dispatcher against a mods folder that each test builds
 * fresh. setUp deletes the cache root and the mods folder, registers the command and opens a pack
 * session. tearDown closes the session and clears the size-cap property. The tests write a jar
 * holding gzip templates and a template pool. They then compare the status, bake and trim
 * summaries with counts traced from that jar, and check what bake left on disk: the manifest, the
 * index and the pack store.
 */
package com.evtetec.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.DetectedVersion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /omgcache status|bake|trim through the dispatcher, on a mods/ folder holding a jar of templates. */
class OmgCacheCommandTest {

    /**
     * The path is relative to the working directory, which is why setUp deletes the folder before
     * each test.
     */
    static final Path MODS = Paths.get("mods");
    static final Path JAR = MODS.resolve("houses.jar");
    /**
     * This is the running game's data version. It names the pack directory, and status reports it
     * as manifest=v plus this number.
     */
    static final int DV = DetectedVersion.BUILT_IN.dataVersion().version();

    Commands commands;
    CommandSourceStack console;

    @BeforeEach
    void setUp() throws IOException {
        // Both trees are removed so that a cache or jar left by an earlier test cannot change the
        // counts.
        for (Path dir : new Path[] {CacheLifecycle.CACHE_ROOT, MODS}) {
            if (Files.exists(dir)) CacheLifecycle.deleteTree(dir);
        }
        Files.createDirectories(MODS);
        commands = new Commands();
        // what mixin/CommandsRegisterMixin calls for /omgcache when the game builds its dispatcher
        OmgCacheCommand.register(commands.getDispatcher());
        console = new MinecraftServer().createCommandSourceStack();
        // what mixin/ServerAutoPreBakeMixin does at the head of loadLevel: the server's pack session
        PackSession.open(DV, 512);
    }

    @AfterEach
    void tearDown() {
        PackSession.close();
        System.clearProperty("structure_omg_optimization.cache_max_mb");
    }

    /**
     * Only the last message sent to the console is returned, so each command's summary is expected
     * to be its final message.
     */
    String run(String line) {
        commands.performPrefixedCommand(console, line);
        List<String> sent = console.sent();
        return sent.get(sent.size() - 1);
    }

    /**
     * Builds a small tag with a size of blocks×1×1 and one block entry per position, with states
     * cycling 0, 1, 2. It is gzipped the same way FastNbtTest does. Different block counts give
     * different bytes, and so different keys.
     */
    static byte[] template(String name, int blocks) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.put("DataVersion", IntTag.valueOf(4000));
        ListTag size = new ListTag();
        // Adding at size() appends, which keeps the order blocks, 1, 1.
        for (int v : new int[] {blocks, 1, 1}) size.add(size.size(), IntTag.valueOf(v));
        tag.put("size", size);
        ListTag list = new ListTag();
        for (int i = 0; i < blocks; i++) {
            CompoundTag b = new CompoundTag();
            b.put("state", IntTag.valueOf(i % 3));
            list.add(list.size(), b);
        }
        tag.put("blocks", list);
        tag.put("name", StringTag.valueOf(name));
        return FastNbtTest.gzip(tag);
    }

    static void writeJar(Map<String, byte[]> entries) throws IOException {
        // Each call replaces the whole jar.
        try (OutputStream file = Files.newOutputStream(JAR); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
    }

    /** a, b, c, a's bytes again as a_copy, and a file that is not gzip; the pool names a, b, broken and one no jar ships. */
    static Map<String, byte[]> houses() throws IOException {
        // A LinkedHashMap keeps the jar entries in the order they are put.
        Map<String, byte[]> jar = new LinkedHashMap<>();
        byte[] a = template("a", 80);
        jar.put("data/houses/structure/a.nbt", a);
        jar.put("data/houses/structure/b.nbt", template("b", 5));
        jar.put("data/houses/structure/deep/c.nbt", template("c", 7));
        // a_copy has exactly a's bytes, which the bake reports as one same-key dedupe.
        jar.put("data/houses/structure/a_copy.nbt", a);
        // These bytes are not gzip, so this template is the one that fails to bake and ends up as
        // the manifest's bad key.
        jar.put("data/houses/structure/broken.nbt", "not gzip".getBytes());
        // The pool references four ids: a, b, broken, and gone, which has no file. The list
        // element nests broken and gone one level deeper than a and b.
        jar.put("data/houses/worldgen/template_pool/street.json", ("{\"elements\":["
                + "{\"element\":{\"element_type\":\"minecraft:single_pool_element\",\"location\":\"houses:a\"}},"
                + "{\"element\":{\"element_type\":\"minecraft:single_pool_element\",\"location\":\"houses:b\"}},"
                + "{\"element\":{\"element_type\":\"minecraft:list_pool_element\",\"elements\":["
                + "{\"element_type\":\"minecraft:single_pool_element\",\"location\":\"houses:broken\"},"
                + "{\"element_type\":\"minecraft:single_pool_element\",\"location\":\"houses:gone\"}]}}]}").getBytes());
        return jar;
    }

    @Test
    void statusBakeStatusOnAModsFolder() throws Exception {
        writeJar(houses());

        String before = run("omgcache status");
        // Before the bake, four ids are referenced. gone is reported separately as having no file,
        // and the other three (a, b and broken) count as missing.
        assertTrue(before.startsWith("[Structure OMG] cache status: 4 referenced templates in 1 pools, 3 missing"), before);
        assertTrue(before.contains("1 referenced ids have no file in the pack"), before);
        assertTrue(before.contains("manifest=none"), before);

        String bake = run("omgcache bake");
        // The five structure files split as follows: a, b and deep/c are baked (3), a_copy is
        // deduped (1), and broken fails (1).
        assertTrue(bake.startsWith("[Structure OMG] pre-bake (command): 3 baked, 0 already cached, 1 same-key deduped, 1 failed"), bake);
        // Of the five ids sampled, only broken is held by neither store, so four of the five
        // re-upgrades compare equal.
        assertTrue(bake.contains("self-check: 4/5 re-upgrades equal (1 sampled ids held by neither store)"), bake);

        String after = run("omgcache status");
        assertTrue(after.contains(", 0 missing"), after);
        assertTrue(after.contains("jars changed=0, manifest=v" + DV), after);

        // what the bake reported is on disk: the manifest with every id's key and the bad key, the index, one segment
        CacheLifecycle.Manifest m = CacheLifecycle.loadManifest();
        assertNotNull(m);
        assertEquals(5, m.keys().size());
        // Identical bytes give the same key.
        assertEquals(m.keys().get("houses:a"), m.keys().get("houses:a_copy"));
        assertEquals(java.util.Set.of(m.keys().get("houses:broken")), m.badKeys());
        assertEquals(CacheLifecycle.DISCOVERY_COVERAGE_NO_GAME_JAR, m.coverage());
        assertEquals(4, CacheLifecycle.readIndex().size());

        // a segment written by the bake, read back by the pack store alone
        PackSession.close();
        try (StructurePackStore store = StructurePackStore.open(PackSession.packDir(DV), 512)) {
            assertEquals(1, store.segmentCount());
            // The store holds three entries: a's key, which a_copy shares, plus b and c.
            assertEquals(3, store.entryCount());
            byte[] b = houses().get("data/houses/structure/b.nbt");
            CompoundTag read = store.readTag(m.keys().get("houses:b"));
            assertEquals(NbtIo.readCompressed(new java.io.ByteArrayInputStream(b), null), read);
        }
    }

    @Test
    void aPoolElementWithoutAStringLocationIsPassedOver() {
        java.util.Set<String> refs = new java.util.LinkedHashSet<>();
        TemplateDiscovery.collectPoolRefs("{\"elements\":["
                + "{\"element\":{\"element_type\":\"minecraft:single_pool_element\",\"location\":null}},"
                + "{\"element\":{\"element_type\":\"minecraft:single_pool_element\",\"location\":\"houses:a\"}}]}", refs);
        // The element whose location is JSON null is skipped without an error, and only the string
        // location is collected.
        assertEquals(java.util.Set.of("houses:a"), refs);
    }

    @Test
    void aChangedJarIsSeenThroughTheManifest() throws Exception {
        writeJar(houses());
        run("omgcache bake");
        // Right after a bake, the manifest alone can answer that nothing is missing.
        assertEquals(0, CacheLifecycle.fastMissing(MODS, DV));

        Map<String, byte[]> changed = houses();
        // Six blocks instead of five change b's bytes, and so its key.
        changed.put("data/houses/structure/b.nbt", template("b", 6));
        writeJar(changed);
        // The modification time is moved 5 seconds ahead so the jar's stat differs from the
        // recorded one, even when the rewrite lands within the file system's time resolution.
        Files.setLastModifiedTime(JAR, FileTime.fromMillis(System.currentTimeMillis() + 5000));

        // the manifest cannot answer alone any more; the changed jar's fresh bytes decide
        assertEquals(-1, CacheLifecycle.fastMissing(MODS, DV));
        assertEquals(List.of("houses.jar"), CacheLifecycle.jarDiff(CacheLifecycle.statJars(MODS), CacheLifecycle.loadManifest()));
        String status = run("omgcache status");
        assertTrue(status.contains(", 1 missing") && status.contains("jars changed=1"), status);

        String rebake = run("omgcache bake");
        // The counts on the rebake are: the new b is baked (1), a and c are already cached (2),
        // a_copy is deduped (1) and broken fails (1), which adds up to the five files.
        assertTrue(rebake.contains(": 1 baked, 2 already cached, 1 same-key deduped, 1 failed"), rebake);
    }

    @Test
    void trimKeepsLooseEntriesUnderTheCap() throws Exception {
        // three loose entries of 600 kB, as the run-time cache writes them; two are unseen for 40 days
        Path dir = TemplateCacheKeys.entryPath("k", DV).getParent();
        Files.createDirectories(dir);
        long now = System.currentTimeMillis();
        Map<String, Long> seen = new LinkedHashMap<>();
        for (String k : new String[] {"old1", "old2", "fresh"}) {
            Path p = TemplateCacheKeys.entryPath(k, DV);
            Files.write(p, new byte[600 * 1024]);
            // The index maps each entry's file name to the time it was last seen. The two old
            // entries are dated 40 days back.
            seen.put(p.getFileName().toString(), k.equals("fresh") ? now : now - 40L * 24 * 3600 * 1000);
        }
        CacheLifecycle.recordIndex(seen);
        // The three entries come to 1.8 MB against a cap of 1 MB. Removing the two stale ones
        // frees 1.2 MB and leaves 0.6 MB, which is under the cap.
        System.setProperty("structure_omg_optimization.cache_max_mb", "1");

        String trim = run("omgcache trim");
        assertEquals(String.format("[Structure OMG] trim: 2 entries removed, 0 twins pruned (still served from the pack), %.1f MB freed, %.1f MB now",
                1.2, 0.6), trim);
        assertTrue(Files.exists(TemplateCacheKeys.entryPath("fresh", DV)));
        // After the trim, the index holds only the file name of the surviving fresh entry.
        assertEquals(java.util.Set.of("fresh.f3.nbt"), CacheLifecycle.readIndex().keySet());
    }
}
