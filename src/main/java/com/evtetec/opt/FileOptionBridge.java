/*
 * Copies a fixed list of option keys from TickBudget file values into JVM system properties under
 * a common prefix, then runs AutoPreset. A property that is already set is left untouched, so a
 * value given on the command line wins over the file. apply does its work only once per JVM, and
 * the done flag is set before the copy, so a failure part way through is not retried.
 */
package com.evtetec.opt;

import com.evtetec.tickbudget.TickBudget;

import java.util.List;

public final class FileOptionBridge {

    /**
     * Property name is prefix plus key; for example "micro_opts" becomes
     * "structure_omg_optimization.micro_opts".
     */
    private static final String PREFIX = "structure_omg_optimization.";

    /**
     * Only these exact keys are copied; suffixed forms such as ".verify" and ".check_all" are
     * separate entries because matching is exact.
     */
    private static final String[] KEYS = {
        "terrain.surface_deep", "terrain.surface_compile", "terrain.surface_flat",
        "terrain.biome_fast", "terrain.biome_depth_groups", "terrain.interp_cache",
        "terrain.sky_cells_low", "terrain.sky_cells_low_straddle", "terrain.aquifer_uniform",
        "terrain.interp_skip", "terrain.interp_skip_vein", "terrain.solid_vein_rule",
        "terrain.beard_reach", "terrain.beardifier_guard", "terrain.cells_vanilla_swap",
        "terrain.biolith_cols", "terrain.dofill_sky_skip",
        "structure.template_build_list", "structure.start_size_index", "structure.start_size_index.file",
        "structure.height_gate", "nbt.intern_strings", "referee_diet", "micro_opts",
        "terrain.ore_sky", "terrain.ore_sky.verify", "terrain.ore_sky.plant",
        "structure.step_groups", "structure.jigsaw_dup_rewind", "structure.jigsaw_dup_rewind.check_all",
        "terrain.ore_target_compile", "terrain.ore_target_compile.verify", "terrain.ore_target_compile.plant",
        "terrain.range_lazy", "structure.jigsaw_free_boxes", "structure.jigsaw_list_cache262",
        "terrain.dofill_fast", "terrain.possible_biomes_memo", "terrain.fiddle_mask",
        "terrain.biome_fiddle_cache", "terrain.surface_level_cache", "terrain.tb_seq_prune",
        "terrain.is_stone_flag", "terrain.aquifer_uniform263", "terrain.surface_deep263",
        "quiet_hot_counters", "terrain.end_island_cache", "terrain.end_island_cache.check_all",
        "terrain.biome_uniform_quart", "terrain.biome_uniform_quart.check_all",
        "terrain.ruletest_array", "terrain.ruletest_array.check_all",
        "terrain.improved_noise_fast", "terrain.improved_noise_fast.check_all",
        "terrain.surface_col_fast262", "terrain.surface_col_fast262.check_all",
        "terrain.tb_ns_collapse262", "terrain.tb_ns_collapse262.check_all",
        "terrain.noise_wrap_plan", "terrain.noise_wrap_plan.check_all",
        "terrain.perlin_get_fast263", "terrain.perlin_get_fast263.check_all",
        "terrain.density_buf_fast", "terrain.density_buf_fast.verify", "terrain.density_buf_fast.check_all",
        "terrain.surface_col_fast263", "terrain.surface_col_fast263.check_all",
        "general.macro_cache",
        "terrain.banded_height262", "terrain.banded_height262.check_all",
        "terrain.linear_palette_fast",
        "heights.pair", "heights.pair.check_all",
        "terrain.beardifier_filter",
        "terrain.height_bands",
        "terrain.plateau_cut", "terrain.sky_cut262", "terrain.sky_cut262.check_all",
        "terrain.prelim_surface262", "terrain.prelim_surface262.check_all",
        "terrain.aquifer_column_263", "terrain.aquifer_column_263.verify", "terrain.aquifer_column_263.plant",
        "auto_preset"
    };

    /**
     * Returns an unmodifiable list of the keys.
     */
    public static List<String> keys() {
        return List.of(KEYS);
    }

    /**
     * Linear, case-sensitive exact match against the key list.
     */
    public static boolean isBridged(String key) {
        for (String k : KEYS) if (k.equals(key)) return true;
        return false;
    }

    private FileOptionBridge() { }

    /**
     * Read and written only inside the synchronized apply.
     */
    private static boolean done;

    public static synchronized void apply() {
        if (done) return;
        done = true;
        try {
            for (String key : KEYS) {
                String value = TickBudget.fileValue(key);
                if (value != null && System.getProperty(PREFIX + key) == null) {
                    // Values are trimmed, so surrounding whitespace in the file does not reach the
                    // property.
                    System.setProperty(PREFIX + key, value.trim());
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs after the copy even if it failed, since any error there is swallowed above.
        AutoPreset.apply();
    }
}
