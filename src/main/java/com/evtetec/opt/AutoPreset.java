/*
 * Chooses a named set of internal option flags at startup and installs it. apply detects the
 * environment: the game version, the loader from marker classes, and the mods from their mixin
 * config files. select maps that environment to a Decision built from the per-version option maps.
 * applyWith then writes each option as a prefixed system property unless the player already set
 * it. Every 26.2 decision passes through neo262 and then bio262. The latest Decision is kept in a
 * volatile field and logged, and any failure leaves an empty "failed" decision.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.platform.GameVersion;
import com.evtetec.tickbudget.TickBudget;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.spongepowered.asm.service.MixinService;

/**
 * Picks one internal option set from the Minecraft version, the loader and the installed mods
 * (C2ME, TerraBlender, Biolith, Structure Layout Optimizer, each detected through its mixin
 * config file). Unknown versions select nothing.
 */
public final class AutoPreset {

    /** The config key that switches the auto preset off. */
    public static final String KEY = "auto_preset";
    /**
     * Added to each option key only when it is written as a system property, so terrain.ore_sky
     * becomes structure_omg_optimization.terrain.ore_sky; player values are looked up by the bare
     * key.
     */
    private static final String PREFIX = "structure_omg_optimization.";

    /**
     * The preset inputs: game version, loader (fabric / neoforge / forge / unknown) and which
     * of C2ME, TerraBlender, Biolith and Structure Layout Optimizer are installed.
     */
    public record Env(String game, String loader, boolean c2me, boolean terrablender,
                      boolean biolith, boolean slo) {

        /** Preset inputs without the Structure Layout Optimizer probe (slo defaults to false). */
        public Env(String game, String loader, boolean c2me, boolean terrablender,
                   boolean biolith) {
            // With slo false, the 26.3 sets and the Forge 26.2 set add jigsaw_free_boxes for this
            // env.
            this(game, loader, c2me, terrablender, biolith, false);
        }
    }

    /** The selected preset, why it was selected, and its options. */
    public record Decision(String name, String why, Map<String, String> options) {}

    /**
     * On NeoForge 26.2, jigsaw_dup_rewind is replaced by jigsaw_list_cache262; other loaders
     * keep the decision unchanged.
     */
    private static Decision neo262(String loader, Decision d) {
        // Any other loader, including "unknown", gets the same Decision object back with its map
        // untouched.
        if (!"neoforge".equals(loader)) {
            return d;
        }
        // The map is copied so the input Decision is never modified. All three 26.2 sets start
        // from common262, which holds jigsaw_dup_rewind, so the removal always finds it here; the
        // new key goes at the end of the insertion order.
        Map<String, String> m = new LinkedHashMap<>(d.options());
        m.remove("structure.jigsaw_dup_rewind");
        m.put("structure.jigsaw_list_cache262", "true");
        return new Decision(d.name(),
                d.why() + " (+ jigsaw_list_cache262 in place of jigsaw_dup_rewind:"
                        + " NeoForge's patched getJigsaws copies the nbt in every call)", m);
    }

    /**
     * The 26.2 biome-stack additions: biolith_cols when both Biolith and TerraBlender are
     * installed on a known loader, tb_ns_collapse262 whenever TerraBlender is installed.
     */
    private static Decision bio262(Env e, String loader, Decision d) {
        // m stays null until an addition is needed, so an env with neither addition gets d itself
        // back without a copy.
        Map<String, String> m = null;
        StringBuilder extra = new StringBuilder();
        // For example, Biolith and TerraBlender on neoforge add both keys, with both notes
        // appended to why in this order. TerraBlender alone on an unknown loader adds only
        // tb_ns_collapse262.
        if (e.biolith() && e.terrablender() && BIO262_LOADERS.contains(loader)) {
            m = new LinkedHashMap<>(d.options());
            m.put("terrain.biolith_cols", "true");
            extra.append(" (+ biolith_cols: Biolith + TerraBlender installed)");
        }
        if (e.terrablender()) {
            if (m == null) {
                m = new LinkedHashMap<>(d.options());
            }
            m.put("terrain.tb_ns_collapse262", "true");
            extra.append(" (+ tb_ns_collapse262: TerraBlender installed)");
        }
        return m == null ? d : new Decision(d.name(), d.why() + extra, m);
    }

    /** The loaders on which biolith_cols is selected for 26.2. */
    private static final Set<String> BIO262_LOADERS =
            Set.of("fabric", "neoforge", "forge");

    /** The last decision in this JVM. */
    private static volatile Decision last;

    private AutoPreset() {}

    /**
     * Null until apply has run in this JVM. After that it holds the latest Decision, including
     * "disabled" and "failed" ones.
     */
    public static Decision last() {
        return last;
    }

    /**
     * Builds an insertion-ordered map with every value "true"; a repeated key keeps its first
     * position. That order is the order in which properties are set and keys are logged.
     */
    private static Map<String, String> of(String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, "true");
        }
        return m;
    }

    /** The options shared by every 26.2 set. */
    private static Map<String, String> common262() {
        // Each call builds a fresh map of 27 keys, so callers can add to it without affecting
        // another set.
        return of(
                "structure.jigsaw_dup_rewind",
                "structure.template_build_list",
                "nbt.intern_strings",
                "structure.start_size_index",
                "terrain.biome_depth_groups",
                "terrain.interp_cache",
                "referee_diet",
                "terrain.surface_deep",
                "terrain.biome_fast",
                "terrain.surface_compile",
                "terrain.solid_vein_rule",
                "micro_opts",
                "terrain.beardifier_guard",
                "terrain.beard_reach",
                "terrain.improved_noise_fast",
                "terrain.biome_uniform_quart",
                "terrain.surface_col_fast262",
                "terrain.end_island_cache",
                "general.macro_cache",
                "terrain.banded_height262",
                "terrain.linear_palette_fast",
                "heights.pair",
                "terrain.plateau_cut",
                "terrain.possible_biomes_memo",
                "terrain.ore_sky",
                "terrain.sky_cut262",
                "terrain.ore_target_compile");
    }

    /** The 26.2 option set for packs WITH C2ME: common262 plus the C2ME-only options. */
    private static Map<String, String> set262WithC2me() {
        // The 27 common keys plus these 5 C2ME-only keys give 32 options. This set is only reached
        // on Fabric, so neo262 leaves it as is and only bio262 can add to it.
        Map<String, String> m = common262();
        m.putAll(of("terrain.aquifer_uniform",
                "terrain.sky_cells_low",
                "terrain.sky_cells_low_straddle",
                "terrain.interp_skip",
                "terrain.interp_skip_vein"));
        return m;
    }

    /** The 26.2 option set for packs WITHOUT C2ME: common262 plus cells_vanilla_swap and
     *  noise_wrap_plan. */
    private static Map<String, String> set262NoC2me() {
        // The 27 common keys plus these two give 29, before Forge's jigsaw_free_boxes and the
        // neo262 and bio262 changes.
        Map<String, String> m = common262();
        m.put("terrain.cells_vanilla_swap", "true");
        m.put("terrain.noise_wrap_plan", "true");
        return m;
    }

    /** The options shared by every 26.3 set. */
    private static Map<String, String> common263() {
        // 26 keys. The 26.3 decisions are returned without neo262 or bio262, so NeoForge keeps
        // jigsaw_dup_rewind on this version.
        return of(
                "terrain.surface_flat",
                "structure.jigsaw_dup_rewind",
                "terrain.range_lazy",
                "structure.template_build_list",
                "nbt.intern_strings",
                "structure.start_size_index",
                "terrain.biome_depth_groups",
                "referee_diet",
                "terrain.biome_uniform_quart",
                "terrain.fiddle_mask",
                "terrain.ruletest_array",
                "terrain.perlin_get_fast263",
                "terrain.density_buf_fast",
                "terrain.end_island_cache",
                "terrain.surface_col_fast263",
                "general.macro_cache",
                "terrain.linear_palette_fast",
                "terrain.beardifier_filter",
                "terrain.height_bands",
                "terrain.aquifer_column_263",
                "terrain.ore_target_compile",
                "terrain.surface_deep263",
                "terrain.dofill_sky_skip",
                "terrain.dofill_fast",
                "terrain.possible_biomes_memo",
                "terrain.ore_sky");
    }

    /**
     * The 26.3 option set for a pack WITH C2ME: common263 plus jigsaw_free_boxes (without
     * Structure Layout Optimizer), biolith_cols and tb_seq_prune when requested.
     */
    private static Map<String, String> set263WithC2me(boolean biolithCols, boolean slo,
                                                      boolean terrablender) {
        // For example, biolithCols true, slo false and terrablender true add jigsaw_free_boxes,
        // biolith_cols and tb_seq_prune to the 26 common keys, 29 in all.
        Map<String, String> m = common263();
        if (!slo) {
            m.put("structure.jigsaw_free_boxes", "true");
        }
        if (biolithCols) {
            m.put("terrain.biolith_cols", "true");
        }
        if (terrablender) {
            m.put("terrain.tb_seq_prune", "true");
        }
        return m;
    }

    /**
     * The 26.3 option set for a pack WITHOUT C2ME: the same additions as the with-C2ME set,
     * plus dofill_sky_skip.
     */
    private static Map<String, String> set263NoC2me(boolean biolithCols, boolean slo,
                                                    boolean terrablender) {
        Map<String, String> m = common263();
        m.put("terrain.dofill_sky_skip", "true");
        // Only an installed Structure Layout Optimizer keeps jigsaw_free_boxes out of this set.
        if (!slo) {
            m.put("structure.jigsaw_free_boxes", "true");
        }
        if (biolithCols) {
            m.put("terrain.biolith_cols", "true");
        }
        if (terrablender) {
            m.put("terrain.tb_seq_prune", "true");
        }
        return m;
    }

    /**
     * Selects the preset for an env. Options are written as the value "true".
     */
    public static Decision select(Env e) {
        // env is the readable summary at the start of every why text. It leaves out the slo flag,
        // which shows up only as notes in the 26.3 text and the Forge 26.2 text.
        String env = "Minecraft " + e.game() + ", " + e.loader()
                + ", C2ME " + (e.c2me() ? "installed" : "not installed")
                + ", TerraBlender " + (e.terrablender() ? "installed" : "not installed")
                + ", Biolith " + (e.biolith() ? "installed" : "not installed");
        // A null loader becomes "unknown", so the equals calls below can't throw, and it then
        // falls to the common branches. A null game matches neither version and ends in "none".
        String loader = e.loader() == null ? "unknown" : e.loader();
        if ("26.2".equals(e.game())) {
            // C2ME has a dedicated set only on Fabric; C2ME on neoforge or forge falls through to
            // 26.2-common.
            if (e.c2me() && loader.equals("fabric")) {
                return bio262(e, loader, neo262(loader, new Decision("26.2-with-c2me",
                        env + " -> the 26.2 set for packs WITH C2ME (world-checked on Fabric)",
                        set262WithC2me())));
            }
            // Without C2ME, each of the three known loaders gets the 29-key set; on NeoForge,
            // neo262 then swaps jigsaw_dup_rewind for jigsaw_list_cache262.
            if (!e.c2me() && (loader.equals("neoforge") || loader.equals("forge")
                    || loader.equals("fabric"))) {
                Map<String, String> set = set262NoC2me();
                // Forge without Structure Layout Optimizer also gets jigsaw_free_boxes.
                if (loader.equals("forge") && !e.slo()) {
                    set.put("structure.jigsaw_free_boxes", "true");
                }
                // The why text repeats the same loader and slo test, so its jigsaw_free_boxes note
                // matches the map.
                return bio262(e, loader, neo262(loader, new Decision("26.2-without-c2me",
                        env + " -> the 26.2 set for packs WITHOUT C2ME (the C2ME-only options stay off)"
                                + (loader.equals("forge") && !e.slo()
                                        ? " (+ jigsaw_free_boxes)" : ""), set)));
            }
            // Reached for an unknown loader, or for C2ME on neoforge or forge. For example, C2ME
            // on NeoForge gives 26.2-common: the 27 common keys with jigsaw_list_cache262 in place
            // of jigsaw_dup_rewind, plus the bio262 additions.
            return bio262(e, loader, neo262(loader, new Decision("26.2-common",
                    env + " -> no world-checked set for this loader with"
                            + (e.c2me() ? "" : "out")
                            + " C2ME: only the options of every 26.2 set (aquifer_uniform, sky_cells_low, interp_skip, cells_vanilla_swap stay off)",
                    common262())));
        }
        if ("26.3".equals(e.game())) {
            // On 26.3, c2me alone picks between the two sets, and Biolith alone decides
            // biolith_cols; 26.2 also requires TerraBlender for it.
            if (loader.equals("fabric") || loader.equals("neoforge") || loader.equals("forge")) {
                boolean with = e.c2me();
                return new Decision(with ? "26.3-with-c2me" : "26.3-without-c2me",
                        env + " -> the 26.3 set for packs " + (with ? "WITH" : "WITHOUT") + " C2ME"
                                + (e.biolith() ? " (+ biolith_cols)"
                                        : " (biolith_cols left out: no Biolith)")
                                + (e.slo() ? "" : " (+ jigsaw_free_boxes:"
                                        + " no Structure Layout Optimizer)")
                                + (with ? "" : " (+ dofill_sky_skip: no C2ME)")
                                + (e.terrablender() ? " (+ tb_seq_prune)" : ""),
                        with ? set263WithC2me(e.biolith(), e.slo(), e.terrablender())
                                : set263NoC2me(e.biolith(), e.slo(), e.terrablender()));
            }
            // An unknown loader gets only the 26 common keys, with no biome, slo or C2ME
            // additions.
            return new Decision("26.3-common",
                    env + " -> unknown loader: only the options of every 26.3 set", common263());
        }
        // Every other version gets an empty mutable map. This includes "unknown" from a failed
        // detection and a raw id that is neither 26.2 nor 26.3.
        return new Decision("none",
                env + " -> no world-checked set for this Minecraft version: nothing is switched on",
                new LinkedHashMap<>());
    }

    /**
     * Applies the selected set through {@code setProperty}. An option the player already set
     * (in the config file or as a JVM flag) is never overridden; {@code auto_preset} set to
     * false, off, 0 or no selects nothing.
     */
    public static Decision applyWith(Env e, Function<String, String> userValue,
                                     BiConsumer<String, String> setProperty) {
        // The value is trimmed; false, off and no match in any case, and 0 must match exactly. Any
        // other value, such as "true", lets selection go ahead.
        String off = userValue.apply(KEY);
        if (off != null && ("false".equalsIgnoreCase(off.trim()) || "off".equalsIgnoreCase(off.trim())
                || "0".equals(off.trim()) || "no".equalsIgnoreCase(off.trim()))) {
            return new Decision("disabled",
                    "auto_preset=" + off.trim()
                            + " in the config file or as a JVM flag: no option is selected for the player",
                    new LinkedHashMap<>());
        }
        Decision d = select(e);
        Map<String, String> applied = new LinkedHashMap<>();
        List<String> kept = new ArrayList<>();
        // A key counts as player-set when userValue gives any non-null value, even "false" or an
        // empty string. Such keys are only reported in kept, never written.
        for (Map.Entry<String, String> o : d.options().entrySet()) {
            if (userValue.apply(o.getKey()) != null) {
                kept.add(o.getKey() + "=" + userValue.apply(o.getKey()));
                continue;
            }
            // Properties are written only here, and applied holds the bare keys, so the returned
            // Decision lists exactly what was set. For example, a 32-key set with one key already
            // set by the player yields 31 applied and one kept.
            setProperty.accept(PREFIX + o.getKey(), o.getValue());
            applied.put(o.getKey(), o.getValue());
        }
        String why = d.why() + " | set " + applied.size() + " option(s)"
                + (kept.isEmpty() ? "" : " | kept as the player set them: " + String.join(" ", kept));
        return new Decision(d.name(), why, applied);
    }

    static void apply() {
        try {
            Env e = detect();
            // When both a JVM flag and a config file value exist, the JVM flag wins, both for the
            // off switch and for each option.
            Decision d = applyWith(e,
                    k -> { String j = TickBudget.jvmValue(k); return j != null ? j : TickBudget.fileValue(k); },
                    System::setProperty);
            last = d;
            log(d);
        } catch (Throwable t) {
            // A failed selection switches nothing on, but is still logged.
            last = new Decision("failed",
                    "auto preset selection failed (" + t + "): nothing is selected",
                    new LinkedHashMap<>());
            log(last);
        }
    }

    private static void log(Decision d) {
        // Options are listed by key only, in map order. Every value in a selected set is "true",
        // so the values add nothing to the line.
        String line = "[Structure OMG auto preset] " + d.name() + ": " + d.why()
                + (d.options().isEmpty() ? "" : " | options: "
                        + String.join(" ", d.options().keySet()));
        try {
            EvteTecOptimization.LOGGER.info(line);
        } catch (Throwable ignored) {
            // Logger unusable: fall back to stdout.
            System.out.println(line);
        }
    }

    private static Env detect() {
        String game = "unknown";
        try {
            // is263 chooses between the two supported versions. A known full id that starts with
            // neither replaces the choice, so select returns "none". A throw keeps whatever value
            // was already assigned, "unknown" at first.
            game = GameVersion.is263() ? "26.3" : "26.2";
            String id = GameVersion.id();
            if (!"unknown".equals(id) && !id.startsWith("26.2") && !id.startsWith("26.3")) {
                game = id;
            }
        } catch (Throwable ignored) {}
        // Each mod is detected only by the name of its mixin config resource, so any jar that
        // ships that file counts as the mod.
        return new Env(game, loader(),
                present("c2me.mixins.json"),
                present("terrablender.mixins.json"),
                present("biolith.mixins.json"),
                present("structure_layout_optimizer.mixins.json"));
    }

    private static String loader() {
        // The checks run in order, so if several marker classes are visible, Fabric wins over
        // NeoForge, and NeoForge over Forge.
        if (classExists("net.fabricmc.loader.api.FabricLoader")) {
            return "fabric";
        }
        if (classExists("net.neoforged.fml.ModList")) {
            return "neoforge";
        }
        if (classExists("net.minecraftforge.fml.ModList")) {
            return "forge";
        }
        return "unknown";
    }

    private static boolean classExists(String name) {
        try {
            // initialize=false looks the class up without running its static initializer. Any
            // Throwable, including a linkage error, counts as absent.
            Class.forName(name, false, AutoPreset.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Presence of a mod, read from its mixin config file: first through the Mixin service's
     * resource lookup, then through this class's classloader.
     */
    private static boolean present(String configFileName) {
        // A throw or a null stream from the Mixin service falls through to the classloader lookup;
        // try-with-resources closes a stream that was found. If both lookups fail, the mod counts
        // as absent.
        try {
            try (InputStream in =
                    MixinService.getService().getResourceAsStream(configFileName)) {
                if (in != null) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        try {
            return AutoPreset.class.getClassLoader().getResource(configFileName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
