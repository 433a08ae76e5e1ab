// Example host: stands in for the game's launcher, its mod loader and Mixin, to start the mod here.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.evtetec.cache.CacheLifecycle;
import com.evtetec.cache.OmgCacheCommand;
import com.evtetec.cache.PackSession;
import com.evtetec.cache.PreBakeSettings;
import com.evtetec.opt.OmgOptCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.DetectedVersion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Usage: {@code ExampleHost [fabric|forge|neoforge]}. As the loader it starts the mod, as Mixin it asks each
 * mixin config's plugin about every listed mixin, then as the dedicated server's console it runs the command
 * lines read from standard input.
 */
public final class ExampleHost {

    private static final Pattern TOML_MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    /** The mixins the plugins let through: the host stands in only for hooks that would be woven. */
    private static final Set<String> APPLIED = new HashSet<>();

    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        Configurator.setRootLevel(Level.INFO); // the game's console shows INFO lines
        JsonObject fabricMod = json("fabric.mod.json");
        Set<String> mods = loadedMods(fabricMod.get("id").getAsString(), loader);
        System.out.println("[host] " + loader + " loaded mods: " + mods);
        switch (loader) {
            case "fabric" -> {
                FabricLoader.start(mods);
                // Fabric also accepts an entry as an object with an adapter and value, or as
                // class::member; here each must be a plain class name.
                for (JsonElement e : fabricMod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) newInstance(e.getAsString())).onInitialize();
                }
            }
            case "forge" -> {
                net.minecraftforge.fml.ModList.start(mods);
                buildModClass("META-INF/mods.toml", "Lnet/minecraftforge/fml/common/Mod;");
            }
            case "neoforge" -> {
                net.neoforged.fml.ModList.start(mods);
                buildModClass("META-INF/neoforge.mods.toml", "Lnet/neoforged/fml/common/Mod;");
            }
            default -> throw new IllegalArgumentException("unknown loader " + loader + " (fabric, forge or neoforge)");
        }
        for (JsonElement e : fabricMod.getAsJsonArray("mixins")) {
            // The environment a mixin entry may name is ignored, so every config is applied
            // whatever the side.
            applyMixinConfig(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
        }
        console();
    }

    /** As the dedicated server's console: one command a line from standard input, until its end. */
    private static void console() throws IOException {
        MinecraftServer server = new MinecraftServer();
        // The server then loads its worlds; the mod's ServerAutoPreBakeMixin, woven at the head of loadLevel,
        // opens the template pack and, in mode auto, bakes what is missing. The host makes its calls in its place.
        if (APPLIED.contains("com.evtetec.mixin.ServerAutoPreBakeMixin")) {
            int dv = DetectedVersion.BUILT_IN.dataVersion().version();
            PackSession.open(dv, 512);
            if (PreBakeSettings.effectiveMode(PreBakeSettings.loadExplicitDefault(), server.isDedicatedServer()).equals("auto")
                    && CacheLifecycle.fastMissing(Paths.get("mods"), dv) != 0) {
                OmgCacheCommand.bakeNow("auto");
            }
        }
        Commands commands = server.getCommands();
        // The game builds its Commands here; the mod's CommandsRegisterMixin, woven at the tail of the
        // Commands constructor, then makes these two calls. The host makes them in its place.
        if (APPLIED.contains("com.evtetec.mixin.CommandsRegisterMixin")) {
            OmgOptCommand.register(commands.getDispatcher());
            OmgCacheCommand.register(commands.getDispatcher());
        }
        CommandSourceStack console = server.createCommandSourceStack();
        System.out.println("[host] console ready: one command a line (no leading /), end with EOF");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            // As the console does: errors and failures reach the source, which prints them.
            commands.performPrefixedCommand(console, line.strip());
        }
    }

    /** The mod itself, the game, the loader, and the id of every mod jar in {@code mods/}. */
    private static Set<String> loadedMods(String self, String loader) throws IOException {
        Set<String> mods = new LinkedHashSet<>(List.of(self, "minecraft", loader));
        Path dir = Files.createDirectories(Paths.get("mods")); // as the loader, which makes the folder on first start
        try (Stream<Path> jars = Files.list(dir)) {
            for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                try (JarFile f = new JarFile(jar.toFile())) {
                    // Only fabric.mod.json is read, for every loader, so a jar carrying just a
                    // mods.toml adds no id.
                    var entry = f.getEntry("fabric.mod.json");
                    if (entry != null) {
                        try (InputStream in = f.getInputStream(entry)) {
                            mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                    .getAsJsonObject().get("id").getAsString());
                        }
                    }
                }
            }
        }
        return mods;
    }

    /** Builds the class that carries the loader's {@code @Mod} annotation with the mod id the toml names. */
    private static void buildModClass(String toml, String annotation) throws Exception {
        Matcher m = TOML_MOD_ID.matcher(text(toml));
        if (!m.find()) throw new IllegalStateException(toml + " names no modId");
        String modId = m.group(1);
        Path root = Paths.get(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(p)).accept(node, ClassReader.SKIP_CODE);
                if (modId.equals(annotationValue(node.visibleAnnotations, annotation, "value"))) {
                    found.add(node.name.replace('/', '.'));
                }
            }
        }
        // NeoForge can pass the mod bus, container and dist to an @Mod constructor; here it must
        // take no arguments.
        for (String cls : found) newInstance(cls);
        if (found.isEmpty()) throw new IllegalStateException("no class is annotated " + annotation + "(\"" + modId + "\")");
    }

    /** As Mixin: the plugin's onLoad, then its decision for every listed mixin and target. */
    private static void applyMixinConfig(String config) throws Exception {
        JsonObject cfg = json(config);
        String pkg = cfg.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) newInstance(cfg.get("plugin").getAsString());
        plugin.onLoad(pkg);
        int applied = 0;
        int skipped = 0;
        // Mixin uses the client list only on a client and the server list only on a dedicated
        // server; here all three are read. Of the plugin, only onLoad and shouldApplyMixin are
        // called.
        for (String side : List.of("mixins", "server", "client")) {
            if (!cfg.has(side)) continue;
            for (JsonElement e : cfg.getAsJsonArray(side)) {
                String mixin = pkg + "." + e.getAsString();
                for (String target : targets(mixin)) {
                    boolean apply = plugin.shouldApplyMixin(target, mixin);
                    if (apply) applied++; else skipped++;
                    if (apply) APPLIED.add(mixin);
                    System.out.println("[host] " + config + " " + (apply ? "APPLY " : "SKIP  ") + mixin + " -> " + target);
                }
            }
        }
        System.out.println("[host] " + config + ": " + applied + " applied, " + skipped + " skipped");
    }

    /** The targets of a mixin, read from its {@code @Mixin} annotation (classes and target names). */
    private static List<String> targets(String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> out = new ArrayList<>();
        for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                if (!a.values.get(i).equals("value") && !a.values.get(i).equals("targets")) continue;
                for (Object v : (List<?>) a.values.get(i + 1)) {
                    if (v instanceof Type t) out.add(t.getClassName());
                    else if (v instanceof String s) out.add(s.replace('/', '.'));
                }
            }
        }
        return out;
    }

    private static Object annotationValue(List<AnnotationNode> annotations, String desc, String key) {
        if (annotations == null) return null;
        for (AnnotationNode a : annotations) {
            if (a.desc.equals(desc) && a.values != null) {
                for (int i = 0; i < a.values.size(); i += 2) {
                    if (key.equals(a.values.get(i))) return a.values.get(i + 1);
                }
            }
        }
        return null;
    }

    private static Object newInstance(String cls) throws ReflectiveOperationException {
        return Class.forName(cls).getDeclaredConstructor().newInstance();
    }

    private static JsonObject json(String name) throws IOException {
        return JsonParser.parseString(text(name)).getAsJsonObject();
    }

    private static String text(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("not on the classpath: " + name);
        return in;
    }
}
