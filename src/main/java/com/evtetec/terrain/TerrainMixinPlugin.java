/*
 * Gates each terrain mixin while its config loads. shouldApplyMixin first asks the bisect helper,
 * then runs decide, and records any refusal with MixinDecisions. decide walks a chain of checks
 * keyed on the end of the mixin's class name; a matching check returns false when its system
 * property is not enabled or when another mod's class or config resource is found, and otherwise
 * control falls through. Every mixin that gets past them must then match the running game version,
 * and one whose target is a game class is compared against the installed target's bytecode.
 * hasResource, hasClass and read ask the Mixin service first and then fall back to the plugin's
 * class loader or to raw class bytes.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.FileOptionBridge;
import com.evtetec.platform.GameVersion;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Decides which terrain mixins are applied, mostly from
 * {@code structure_omg_optimization.*} system properties, the presence of
 * other mods' classes and a compatibility check against the installed target.
 */
public final class TerrainMixinPlugin implements IMixinConfigPlugin {
    /**
     * Mixin calls onLoad before it asks shouldApplyMixin about any mixin of this config, so
     * FileOptionBridge.apply has already run when decide reads its properties.
     */
    @Override
    public void onLoad(String mixinPackage) {
        FileOptionBridge.apply();
    }

    @Override
    public String getRefMapperConfig() {
        // No refmap name is given by this plugin; null leaves the choice to the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The bisect can hold individual mixins out; a held mixin is declined
        // like one whose flag is off.
        boolean apply = com.evtetec.mixin.EvteTecMixinPlugin
                .bisectAllows(mixinClassName) && decide(targetClassName, mixinClassName);
        // The decline is recorded for both causes, bisect hold-out and a refused gate, with one
        // shared reason pointing to the compat log lines.
        if (!apply) {
            com.evtetec.opt.MixinDecisions.declined(mixinClassName,
                    "left out by TerrainMixinPlugin "
                            + "- see the [Structure OMG compat] lines in the log");
        }
        return apply;
    }

    /**
     * Returns false at the first gate that refuses; reaching the end means the mixin is applied,
     * including when the compatibility check itself cannot run.
     */
    private boolean decide(String targetClassName, String mixinClassName) {
        // Each suffix begins with a dot, so it matches a whole simple class name:
        // ".OreFeatureFast262Mixin" does not also match ".OreFeatureFast262ReloadMixin". A name
        // that matches no block goes straight to the version and compatibility checks.
        if (mixinClassName.endsWith(".NoiseCellCensusMixin")
                || mixinClassName.endsWith(".NoiseInterpolatorCensusMixin")) {
            // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
            // case; an unset property or a value such as "1" gives false, so every flag read this
            // way is opt-in.
            boolean on = Boolean.getBoolean("structure_omg_optimization.terrain.cell_census");
            if (!on) return false;
        }
        if (mixinClassName.endsWith(".RandomStateDumpMixin")) {
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.density_dump")) return false;
        }
        if (mixinClassName.endsWith(".DensityFillCensusMixin")) {
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.density_census")) return false;
        }
        if (mixinClassName.endsWith(".AquiferUniform263Mixin")) {
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.aquifer_uniform263")) return false;
        }
        if (mixinClassName.endsWith(".BlockStateStoneFlagMixin")
                || mixinClassName.endsWith(".MaterialSystemIsStoneMixin")) {
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.is_stone_flag")) return false;
        }
        if (mixinClassName.endsWith(".StoneDepthConditionMixin")) {
            // Needs its flag and stays off when the compiled material rules are installed.
            String flag = "structure_omg_optimization.terrain.surface_deep263";
            if (!Boolean.getBoolean(flag)) return false;
            // The flag is tested first, so the resource lookup only happens for an enabled mixin.
            if (hasClass("org/codeberg/zenxarch/matcomp/compiler/"
                    + "CompiledMaterialRule.class")) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".ClimateParameterListDepthGroups263Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.biome_depth_groups")) return false;
        }
        if (mixinClassName.endsWith(".BeardifierAuditMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.beardifier_filter.audit")) return false;
        }
        if (mixinClassName.endsWith(".BiolithColumnsMixin")) {
            // Needs its flag and stays off when TerraBlender is present.
            String flag =
                    "structure_omg_optimization.terrain.biolith_cols";
            if (!Boolean.getBoolean(flag)) return false;
            // Only this variant checks for the TerraBlender class; the TerraBlender columns
            // variant below has the same flag but no such check, so with the flag on and that
            // class present only that variant gets past its gate.
            if (hasClass("terrablender/core/TerraBlender.class")) return false;
        }
        if (mixinClassName.endsWith(".BiolithTerraBlenderColumnsMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.biolith_cols")) return false;
        }
        if (mixinClassName.endsWith(".SurfaceRunCensusMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.surface_runs_census")) return false;
        }
        if (mixinClassName.endsWith(".OreTargetCompileMixin")
                || mixinClassName.endsWith(".OreTargetReloadMixin")
                || mixinClassName.endsWith(".OreFeatureFast263Mixin")
                || mixinClassName.endsWith(".OreFeatureFast262Mixin")
                || mixinClassName.endsWith(".OreFeatureFast262ReloadMixin")) {
            // Either property enables all five mixins; the verify flag alone is enough even when
            // the plain compile flag is unset.
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.ore_target_compile")
                    && !Boolean.getBoolean("structure_omg_optimization.terrain.ore_target_compile.verify")) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".DoFillSkyMixin")) {
            // Needs its flag and stays off when FastNoiseGen is installed.
            boolean explicit = Boolean.getBoolean(
                    "structure_omg_optimization.terrain.dofill_sky_skip");
            // The || short-circuits, so the class lookup is skipped when the flag is off; either
            // condition alone declines the mixin.
            if (!explicit || hasClass(
                    "org/codeberg/zenxarch/fastnoise/noise/FastNoiseGen.class")) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".BiomeFiddleCacheMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.biome_fiddle_cache")) return false;
        }
        if (mixinClassName.endsWith(".BiomeFiddleMaskMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.fiddle_mask")) return false;
        }
        if (mixinClassName.endsWith(".PossibleBiomesMemoMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.possible_biomes_memo")) return false;
        }
        // Needs surface_level_cache on and aquifer_column_263 off: with both set to true, the
        // inner test returns false; with surface_level_cache unset, the else branch returns false.
        if (mixinClassName.endsWith(".AquiferSurfaceLevelMixin")) {
            // Stays off while the column aquifer is enabled.
            if (Boolean.getBoolean(
                    "structure_omg_optimization.terrain.surface_level_cache")) {
                if (Boolean.getBoolean(
                        "structure_omg_optimization.terrain.aquifer_column_263")) return false;
            } else {
                return false;
            }
        }
        if (mixinClassName.endsWith(".TerraBlenderCompilerMixin")) {
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.tb_seq_prune"))
                return false;
        }
        if (mixinClassName.endsWith(".DoFillFastMixin")) {
            // Same shape as .DoFillSkyMixin: off when FastNoiseGen is installed.
            boolean explicit = Boolean.getBoolean(
                    "structure_omg_optimization.terrain.dofill_fast");
            if (!explicit || hasClass(
                    "org/codeberg/zenxarch/fastnoise/noise/FastNoiseGen.class")) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".SurfaceProbeMixin")) {
            // Unlike the other gates this tests only that the property is set, so any value, even
            // "false", lets the mixin through.
            if (System.getProperty("structure_omg_optimization.terrain.surface_probe")
                    == null) return false;
        }
        if (mixinClassName.endsWith(".EndIslandCache262Mixin")
                || mixinClassName.endsWith(".EndIslandCache263Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.end_island_cache")) return false;
        }
        if (mixinClassName.endsWith(".BiomeUniformQuart262Mixin")
                || mixinClassName.endsWith(".BiomeUniformQuart263Mixin")) {
            // Both variants need the flag; only the 263 variant is also refused when the compiled
            // material rule class is present.
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.biome_uniform_quart")) return false;
            // The 263 variant stays off when the compiled material rules are installed.
            if (mixinClassName.endsWith(".BiomeUniformQuart263Mixin")
                    && hasClass("org/codeberg/zenxarch/matcomp/compiler/"
                            + "CompiledMaterialRule.class")) {
                return false;
            }
        }
        if (mixinClassName.endsWith(".AllOfRuleTestMixin")
                || mixinClassName.endsWith(".AnyOfRuleTestMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.ruletest_array")) return false;
        }
        if (mixinClassName.endsWith(".PerlinNoiseFast262Mixin")
                || mixinClassName.endsWith(".BlendedNoiseFast262Mixin")
                || mixinClassName.endsWith(".ImprovedNoisePermAccessor")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.improved_noise_fast")) return false;
        }
        if (mixinClassName.endsWith(".SurfaceBlockColumnFast262Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.surface_col_fast262")) return false;
        }
        if (mixinClassName.endsWith(".TerraBlenderNsCollapse262Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.tb_ns_collapse262")) return false;
        }
        if (mixinClassName.endsWith(".NoiseChunkWrapPlanMixin")
                || mixinClassName.endsWith(".FlatCacheValuesAccessor")) {
            // Needs its flag and stays off whenever C2ME's mixin configs are present.
            if (!Boolean.getBoolean("structure_omg_optimization.terrain.noise_wrap_plan"))
                return false;
            // Both names are probed as resources at the classpath root; finding either one
            // declines this mixin and the accessor it is paired with.
            if (hasResource("c2me.mixins.json")
                    || hasResource("c2me-opts-dfc.mixins.json")) return false;
        }
        if (mixinClassName.endsWith(".MacroFunctionCacheMixin")
                || mixinClassName.endsWith(".MacroEntryCacheMixin")) {
            // This flag lives under the general namespace rather than terrain, although the
            // decision is made here.
            if (!Boolean.getBoolean("structure_omg_optimization.general.macro_cache")) return false;
        }
        if (mixinClassName.endsWith(".BinaryAddFastMixin")
                || mixinClassName.endsWith(".BinarySubFastMixin")
                || mixinClassName.endsWith(".BinaryMulFastMixin")
                || mixinClassName.endsWith(".BinaryMinFastMixin")
                || mixinClassName.endsWith(".BinaryMaxFastMixin")
                || mixinClassName.endsWith(".BinaryConstAddFastMixin")
                || mixinClassName.endsWith(".BinaryConstMulFastMixin")
                || mixinClassName.endsWith(".InterpolatedCellFast263Mixin")
                || mixinClassName.endsWith(".MaterialRuleContextFast263Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.density_buf_fast")) return false;
        }
        if (mixinClassName.endsWith(".ShiftedXzSamplerFast263Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.perlin_get_fast263")) return false;
        }
        if (mixinClassName.endsWith(".MaterialBlockColumnFast263Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.surface_col_fast263")) return false;
        }
        if (mixinClassName.endsWith(".BandedIterateColumn262Mixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.banded_height262")) return false;
        }
        if (mixinClassName.endsWith(".AquiferSurfaceTileMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.aquifer_column_263")) return false;
        }
        if (mixinClassName.endsWith(".NoiseBasedAquifer263Access")
                || mixinClassName.endsWith(".ChunkGenFluidPickerMixin")
                || mixinClassName.endsWith(".NoiseChunkColumnAquiferMixin")) {
            // All three mixins share the flag, while AquiferSurfaceTileMixin above uses the same
            // flag without the conflict check, so it can stay active when these three step aside.
            boolean explicit = Boolean.getBoolean(
                    "structure_omg_optimization.terrain.aquifer_column_263");
            if (!explicit) return false;
            // C2ME's aquifer replacement takes precedence over this part.
            if (hasResource("c2me.mixins.json")
                    || hasClass("com/ishland/c2me/opts/worldgen/vanilla/mixin/"
                            + "aquifer/MixinAquiferSamplerImpl.class")) {
                // All three are declined, but the message is logged only while deciding the column
                // mixin, so one line appears per load instead of three.
                if (mixinClassName.endsWith(".NoiseChunkColumnAquiferMixin")) {
                    EvteTecOptimization.LOGGER.info(
                            "[Structure OMG compat] terrain.aquifer_column_263 Part B "
                                    + "(ColumnAquifer263) yields: C2ME already replaces "
                                    + "Aquifer$NoiseBasedAquifer.computeSubstance; "
                                    + "Part A (SurfaceMacroTileCache263) remains active.");
                }
                return false;
            }
        }
        if (mixinClassName.endsWith(".HeightmapMinYCacheMixin")) {
            if (!Boolean.getBoolean(
                    "structure_omg_optimization.terrain.linear_palette_fast")) return false;
        }
        // Mixins in the v263 package apply only on that game version, the others
        // only on the other one; a few serve both versions.
        boolean twin263 = mixinClassName.contains(".mixin.v263.");
        // Mixins on this list skip the version test below; they still passed their own flag gates
        // above.
        boolean bothVersions = mixinClassName.endsWith(".BiolithTerraBlenderColumnsMixin")
                || mixinClassName.endsWith(".MacroFunctionCacheMixin")
                || mixinClassName.endsWith(".MacroEntryCacheMixin")
                || mixinClassName.endsWith(".HeightmapMinYCacheMixin")
                || mixinClassName.endsWith(".PossibleBiomesMemoMixin");
        // Example: a mixin under ".mixin.v263." on a game where is263() is false gives true !=
        // false, so it is declined unless listed in bothVersions; a mixin outside that package is
        // declined on 263 in the same way.
        if (twin263 != GameVersion.is263() && !bothVersions) return false;

        // Replacing slashes lets both internal names ("net/minecraft/...") and dotted names pass
        // the prefix test; targets outside the game's package are never bytecode-checked.
        if (targetClassName.replace('/', '.').startsWith("net.minecraft.")) {
            // Check the mixin against the installed target class before applying it
            try {
                var node = read(targetClassName);
                var mixin = read(mixinClassName);
                // When either class cannot be read the mixin is applied without a check rather
                // than refused.
                if (node == null || mixin == null) return true;
                var result = com.evtetec.util.MixinCompat.check(node, mixin);
                // A null result is treated as compatible; only an explicit incompatible result
                // declines the mixin and logs its problem.
                if (result != null && !result.compatible()) {
                    com.evtetec.EvteTecOptimization.LOGGER.warn(
                            "[Structure OMG compat] {} is NOT applied: the installed {} "
                                    + "no longer has what it needs ({}). That part runs as "
                                    + "vanilla.",
                            mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1),
                            targetClassName, result.problem());
                    return false;
                }
            } catch (Throwable ignored) {
                // a failed check keeps the mixin
            }
        }
        return true;
    }

    /**
     * Each lookup is wrapped so that a missing service or a lookup error counts as absent instead
     * of failing the decision.
     */
    private static boolean hasResource(String name) {
        // Probe the Mixin service's resource lookup first, then the plugin's own
        // classloader.
        try {
            // try-with-resources closes the stream as soon as it is found; only its existence
            // matters here.
            try (InputStream in = org.spongepowered.asm.service.MixinService
                    .getService().getResourceAsStream(name)) {
                if (in != null) return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Used both when the service lookup finds nothing and when it throws; any error here
            // gives false.
            return com.evtetec.terrain.TerrainMixinPlugin.class.getClassLoader()
                    .getResource(name) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Callers pass a slash-separated path that already ends in ".class", so no name conversion is
     * done.
     */
    private static boolean hasClass(String resourcePath) {
        // A class is present when its .class resource can be found.
        return hasResource(resourcePath);
    }

    /** Reads a class through the mixin service's bytecode provider, falling back
     *  to the service's class resource. */
    private static ClassNode read(String className) throws Exception {
        // Any failure from the bytecode provider, including a missing service, falls through to
        // reading the class file directly.
        try {
            IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
            ClassNode node = provider.getClassNode(className, false);
            if (node != null) return node;
        } catch (Throwable ignored) {
            // fall back to the raw class bytes
        }
        // Dotted names are turned into a resource path, e.g. "a.b.C" becomes "a/b/C.class"; names
        // already using slashes are left as they are.
        try (InputStream in = MixinService.getService()
                .getResourceAsStream(className.replace('.', '/') + ".class")) {
            // A missing resource yields null, which makes decide apply the mixin without comparing
            // it.
            if (in == null) return null;
            ClassNode node = new ClassNode();
            // The bytes are parsed into a fresh tree node; errors while parsing are thrown to
            // decide's catch, which keeps the mixin.
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    /**
     * No target bookkeeping is kept; decisions depend only on names, properties and resources.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those the config already lists.
        return null;
    }

    /**
     * No work is done around application; all filtering happens earlier in shouldApplyMixin.
     */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                         IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                          IMixinInfo mixinInfo) {
    }
}
