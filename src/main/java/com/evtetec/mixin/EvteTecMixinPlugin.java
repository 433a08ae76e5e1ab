/*
 * Decides, one mixin at a time, whether Mixin applies it, and at load time starts several optional
 * runtime tunings. onLoad runs first: it calls FileOptionBridge.apply, logs the game version, then
 * runs each tuning inside its own catch. shouldApplyMixin combines the property-driven bisect
 * switches with decide, which works through opt-in switches, version twins, other-mod presence and
 * a bytecode check against the installed target class, and records every refusal. Other mods are
 * found through the loader by reflection or, failing that, by whether their mixin config can be
 * read. The static NOTED set is shared across calls so that some notices print only once.
 */
package com.evtetec.mixin;

import com.evtetec.opt.FileOptionBridge;
import com.evtetec.util.MixinCompat;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * All state is static, so no decision depends on which instance of the plugin is asked.
 */
public class EvteTecMixinPlugin implements IMixinConfigPlugin {

    /**
     * Simple names of mixins that are the Minecraft 26.2 version of an
     * optimisation; they are not applied on 26.3.
     */
    private static final Set<String> NOT_ON_263 = Set.of(
            "NoiseGeneratorDoFillInvoker",
            "CompositeLootItemConditionAccessor",
            "OceanMonumentBiomePreFilterMixin",
            "StructureStartRejectCounterMixin",
            "ServerChunkCacheMobCountBoundMixin",
            "SpawnerStructureFastPathMixin",
            "RandomStateRingInfoMixin",
            "WorldGenRegionBoundaryGuardMixin",
            "SerializableChunkDataPaletteMixin",
            "SurfaceDeepSourceMixin",
            "SurfaceDeepConditionMixin",
            "SurfaceStoneDepthMixin",
            "SurfaceContextAccess",
            "OreFeatureSkyMixin",
            "OreFeatureSkyVerifyMixin",
            "SloPaletteIndexMixin",
            "StructureTemplateJigsawCache262Mixin",
            "StartCensusMixin",
            "MultiNoiseBiomeSourceAccessor",
            "HeightGateStructureMixin",
            "HeightGateNoiseMixin",
            "TemplateManagerCensusMixin",
            "FeatureFastAirCheckMixin");

    /** Keys already logged once, so each INFO line is printed only the first time. */
    private static final Set<String> NOTED = ConcurrentHashMap.newKeySet();

    /**
     * Each step after the version line sits in its own try, so a throw in one step still lets the
     * later steps run and never ends loading.
     */
    @Override
    public void onLoad(String mixinPackage) {
        // Runs outside any try, so an exception here leaves onLoad; it also runs before any option
        // below is read.
        FileOptionBridge.apply();
        com.evtetec.EvteTecOptimization.LOGGER.info(
            "[Structure OMG Optimization] game version: {}", com.evtetec.platform.GameVersion.describe());
        // universal.jit_tuning (default ON).
        try {
            if (com.evtetec.tickbudget.TickBudget.configBool("universal.jit_tuning", true)) {
                String tuneReport = com.evtetec.opt.JitTuning.apply();
                // A null report means there is nothing to print.
                if (tuneReport != null) com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG Optimization] {}", tuneReport);
            }
        } catch (Throwable ignored) {}
        // The three starters below each take the logger's info method as their output sink, and
        // any failure they raise is dropped.
        try {
            com.evtetec.opt.HugePages.startFromSystemProperties(com.evtetec.EvteTecOptimization.LOGGER::info);
        } catch (Throwable ignored) {}
        try {
            com.evtetec.opt.CoreGuard.startFromSystemProperties(com.evtetec.EvteTecOptimization.LOGGER::info);
        } catch (Throwable ignored) {}

        try {
            com.evtetec.opt.LeverReport.start(com.evtetec.EvteTecOptimization.LOGGER::info);
        } catch (Throwable ignored) {}

        // JitDirectives: gated by universal.jit_c2_exclude (default OFF).
        try {
            if (com.evtetec.tickbudget.TickBudget.configBool("universal.jit_c2_exclude", false)) {
                String directiveReport = com.evtetec.opt.JitDirectives.apply();
                if (directiveReport != null) com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG Optimization] {}", directiveReport);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps whatever refmap the mixin config itself names.
        return null;
    }

    /**
     * Whether {@code modId} is loaded, asked by reflection through
     * FabricLoader, then Forge's mod list, then NeoForge's. False when none
     * of them answers.
     */
    private static boolean isModLoadedSafely(String modId) {
        // Any Throwable at a step (class missing, method missing, a null instance making invoke
        // throw, a failed cast) moves on to the next loader. A loader that answers false returns
        // false at once, without asking the others.
        try {
            Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fabricLoader.getMethod("getInstance").invoke(null);
            return (Boolean) fabricLoader.getMethod("isModLoaded", String.class).invoke(instance, modId);
        } catch (Throwable notFabric) {
            try {
                Class<?> modList = Class.forName("net.minecraftforge.fml.ModList");
                Object instance = modList.getMethod("get").invoke(null);
                Method isLoaded = modList.getMethod("isLoaded", String.class);
                return (Boolean) isLoaded.invoke(instance, modId);
            } catch (Throwable notForge) {
                try {
                    Class<?> modList = Class.forName("net.neoforged.fml.ModList");
                    Object instance = modList.getMethod("get").invoke(null);
                    return (Boolean) modList.getMethod("isLoaded", String.class).invoke(instance, modId);
                } catch (Throwable notNeoForge) {
                    return false;
                }
            }
        }
    }

    /**
     * Whether the mixin config file {@code configFileName} can be read
     * through the Mixin service.
     */
    private static boolean mixinConfigReadable(String configFileName) {
        // try-with-resources skips close on a null stream, and any error from the service counts
        // as unreadable.
        try (InputStream in = MixinService.getService().getResourceAsStream(configFileName)) {
            return in != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether {@code modId} is present: the loader's answer first, else
     * whether the mod's own mixin config can be read.
     *
     * @see #mixinConfigReadable
     */
    private static boolean isModPresentEarly(String modId, String configFileName) {
        // The config probe is the fallback for when the loader's list is not ready yet. Its log
        // line is not guarded by NOTED, so it prints on every call that reaches it.
        if (isModLoadedSafely(modId)) return true;
        if (mixinConfigReadable(configFileName)) {
            com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG compat] '{}' detected through its mixin config {} "
                + "(the loader's mod list is not built yet when mixins are applied)",
                modId, configFileName);
            return true;
        }
        return false;
    }

    /**
     * Two switches to find a mixin that breaks at boot, one step at a time,
     * with no jars to move and no rebuild:
     *
     *  - {@code -Dstructure_omg_optimization.mixins_only=LevelTickSkipMixin}
     *      applies these mixins and no others.
     *  - {@code -Dstructure_omg_optimization.mixins_off=LevelTickSkipMixin}
     *      applies everything except these.
     *
     * Both take comma-separated simple class names, whichever package
     * defines the mixin.
     */
    public static boolean bisectAllows(String mixinClassName) {
        // Text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is kept.
        // For example, com.evtetec.mixin.v263.LevelTickSkipMixin becomes LevelTickSkipMixin.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        String only = System.getProperty("structure_omg_optimization.mixins_only");
        // mixins_only is a whitelist, and the match is exact and case-sensitive after trimming:
        // "A, B" splits to "A" and " B", which is trimmed to "B". An empty value splits to one
        // empty entry, which matches no name, so every mixin is left out.
        if (only != null) {
            boolean in = false;
            for (String n : only.split(",")) if (n.trim().equals(simple)) in = true;
            if (!in) return false;
        }
        // Checked after the whitelist, so a name that appears in both properties is left out.
        String off = System.getProperty("structure_omg_optimization.mixins_off");
        if (off != null) {
            for (String n : off.split(",")) if (n.trim().equals(simple)) return false;
        }
        return true;
    }

    /** A declined mixin is recorded with MixinDecisions. */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // && short-circuits, so decide runs only for mixins the bisect switches allow, together
        // with its mod probes and log lines.
        boolean apply = bisectAllows(mixinClassName) && decide(targetClassName, mixinClassName);
        if (!apply) com.evtetec.opt.MixinDecisions.declined(mixinClassName, "left out by EvteTecMixinPlugin - see the [Structure OMG compat] lines in the log");
        return apply;
    }

    /**
     * The checks run in a fixed order, and the first one that refuses returns false; getting to
     * the end means apply. The order also decides what is logged: a mixin refused early never
     * prints the instrument_only or compat lines further down.
     */
    private boolean decide(String targetClassName, String mixinClassName) {
        // A mixin counts as a 26.3 twin only by its package: its full name must contain a
        // .mixin.v263. segment.
        boolean twin263 = mixinClassName.contains(".mixin.v263.");
        boolean on263 = com.evtetec.platform.GameVersion.is263();

        // A v263 twin applies only on 26.3, except the jigsaw mixins that also
        // run elsewhere (the template cache only when opted in).
        if (twin263 && !on263
                && (!mixinClassName.endsWith("StructureTemplateJigsawCacheMixin")
                    || !Boolean.getBoolean("structure_omg_optimization.jigsaw_cache_262"))
                && !mixinClassName.contains(".JigsawFreeBoxes")
                && !mixinClassName.endsWith(".JigsawSortSkipMixin")
                && !mixinClassName.endsWith(".JigsawDupRewindMixin")) {
            // Example: off 26.3, ...v263.JigsawSortSkipMixin gets past this gate and is judged by
            // its own switch below. ...v263.StructureTemplateJigsawCacheMixin gets past only when
            // jigsaw_cache_262 is exactly "true", ignoring case.
            return false;
        }
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);

        // One runtime answer gates both mixins, so they go in or stay out as a pair.
        if ((simple.equals("PlayerTrackerReplayMixin") || simple.equals("DistanceManagerOpsMixin"))
                && !com.evtetec.opt.PlayerTrackerReplayRuntime.wanted()) {
            return false;
        }
        // Ore sky mixins are opt-in; the verify mixin only with the verify switch.
        if ((simple.startsWith("OreFeatureSkyMixin") || simple.equals("AbstractOreFeatureAccessor"))
                && !Boolean.getBoolean("structure_omg_optimization.terrain.ore_sky")
                && !Boolean.getBoolean("structure_omg_optimization.terrain.ore_sky.verify")) {
            return false;
        }
        // startsWith("OreFeatureSkyMixin") does not match OreFeatureSkyVerifyMixin, so the two are
        // gated separately. With only ore_sky.verify set, both apply; with only ore_sky set, the
        // verify mixin is refused here.
        if (simple.startsWith("OreFeatureSkyVerifyMixin")
                && !Boolean.getBoolean("structure_omg_optimization.terrain.ore_sky.verify")) {
            return false;
        }
        // Opt-in jigsaw mixins; those that structure_layout_optimizer already
        // covers stand aside for it.
        if (simple.equals("JigsawSortSkipMixin")) {
            // The switch is tested before the mod probe, so the probe and its log line happen only
            // when the user has opted in.
            if (!Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_sort_skip")) return false;
            if (isModPresentEarly("structure_layout_optimizer", "structure_layout_optimizer.mixins.json")) {
                com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG Optimization] 'structure_layout_optimizer' detected: {} is not applied "
                    + "(it does the same job with its own hooks).", simple);
                return false;
            }
        }
        // Unlike the two jigsaw checks beside it, a detected structure_layout_optimizer does not
        // refuse this mixin; the code only logs and goes on to the later checks.
        if (simple.equals("JigsawDupRewindMixin")) {
            if (!Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_dup_rewind")) return false;
            if (isModPresentEarly("structure_layout_optimizer", "structure_layout_optimizer.mixins.json")) {
                com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG Optimization] 'structure_layout_optimizer' detected: {} layers over its "
                    + "duplicate skip (its handler receives an empty rotation list for a repeat).", simple);
            }
        }
        // startsWith, so every mixin whose simple name begins with JigsawFreeBoxes shares this one
        // switch.
        if (simple.startsWith("JigsawFreeBoxes")) {
            if (!Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_free_boxes")) return false;
            if (isModPresentEarly("structure_layout_optimizer", "structure_layout_optimizer.mixins.json")) {
                com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG Optimization] 'structure_layout_optimizer' detected: {} is not applied "
                    + "(it does the same job with its own hooks).", simple);
                return false;
            }
        }
        // Both of these opt-in mixins stay out unless their property is exactly "true", ignoring
        // case.
        if (simple.equals("StructureTemplateJigsawCache262Mixin")
                && !Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_list_cache262")) {
            return false;
        }
        if (simple.equals("DecorationStepGroupsMixin")
                && !Boolean.getBoolean("structure_omg_optimization.structure.step_groups")) {
            return false;
        }
        // The list removes only non-twin mixins, and only on 26.3. NOTED.add returns true just the
        // first time for a name, so the line prints once even when the same mixin is asked about
        // again.
        if (on263 && !twin263 && NOT_ON_263.contains(simple)) {
            if (NOTED.add(simple)) com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG compat] {} is the Minecraft 26.2 version of this "
                + "optimisation and is not applied on 26.3", simple);
            return false;
        }
        // Comparison run: structure_omg_optimization.height_memo_off takes away
        // only the height memo. It says so every time it is used.
        if (mixinClassName.endsWith("HeightSamplingMemoizationMixin")
                && Boolean.getBoolean("structure_omg_optimization.height_memo_off")) {
            com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG Optimization] height memo OFF (structure_omg_optimization.height_memo_off) - "
                + "DISCRIMINATING RUN");
            return false;
        }
        // Development only: no mixin is applied at all; TickWatch stays on.
        if (Boolean.getBoolean("structure_omg_optimization.instrument_only")) {
            // Unlike the NOTED-guarded lines, this one prints on every call that gets this far.
            com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG Optimization] instrument-only: no mixin is applied"
                + " (structure_omg_optimization.instrument_only); TickWatch is still on.");
            return false;
        }
        // Comparison run: structure_omg_optimization.c13_off takes away only
        // the ocean monument biome prefilter.
        if (mixinClassName.endsWith("OceanMonumentBiomePreFilterMixin")
                && Boolean.getBoolean("structure_omg_optimization.c13_off")) {
            com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG Optimization] OceanMonumentBiomePreFilterMixin OFF "
                + "(structure_omg_optimization.c13_off) - DISCRIMINATING RUN");
            return false;
        }
        // The WorldGenRegion boundary guard and log filter only apply alongside C2ME.
        if (mixinClassName.endsWith("WorldGenRegionBoundaryGuardMixin")
                || mixinClassName.endsWith("WorldGenRegionLogFilterMixin")) {
            if (!isModPresentEarly("c2me", "c2me.mixins.json")) return false;
        }
        // Only with Carpet Sky Additions installed.
        if (mixinClassName.endsWith("CoralSpreaderCustomCalciteBlockMixin")) {
            if (!isModPresentEarly("carpetskyadditions", "carpetskyadditions.mixins.json")) return false;
        }
        // structure_layout_optimizer patches the same jigsaw placer; ours yields to it.
        if (mixinClassName.endsWith("JigsawPlacementPlacerMixin")) {
            if (isModPresentEarly("structure_layout_optimizer", "structure_layout_optimizer.mixins.json")) {
               com.evtetec.EvteTecOptimization.LOGGER.warn(
                   "[Structure OMG Optimization] 'structure_layout_optimizer' detected. Yielding JigsawPlacementPlacerMixin to prevent bytecode redirect collision.");
               return false;
            }
        }
        // Lithium (or Radium, Canary) already caches the running behaviors.
        if (mixinClassName.endsWith("BrainTickMixin")) {
            // The three mod ids share one result; || stops at the first one found, so the later
            // probes, and any fallback log lines they would print, are skipped.
            boolean isLithium = isModPresentEarly("lithium", "lithium.mixins.json") ||
                                isModPresentEarly("radium", "radium.mixins.json") ||
                                isModPresentEarly("canary", "canary.mixins.json");
            if (isLithium) {
                com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] BrainTickMixin is NOT applied: lithium already replaces "
                    + "Brain.getRunningBehaviors with a cached list of the running behaviors");
                return false;
            }
        }
        // Lithium (or Radium, Canary) redirects getAllEntities in NaturalSpawner.createState.
        if (mixinClassName.endsWith("NaturalSpawnerMobCountBoundMixin")) {
            boolean isLithium = isModPresentEarly("lithium", "lithium.mixins.json") ||
                                isModPresentEarly("radium", "radium.mixins.json") ||
                                isModPresentEarly("canary", "canary.mixins.json");
            if (isLithium) {
               com.evtetec.EvteTecOptimization.LOGGER.warn(
                   "[Structure OMG compat] NaturalSpawnerMobCountBoundMixin is NOT applied: lithium redirects getAllEntities in NaturalSpawner.createState");
               return false;
            }
        }
        // Lithium (or Radium, Canary) replaces the accessor this guard wraps.
        if (mixinClassName.endsWith("LevelNeighborSignalGuardMixin")) {
            boolean isLithium = isModPresentEarly("lithium", "lithium.mixins.json") ||
                                isModPresentEarly("radium", "radium.mixins.json") ||
                                isModPresentEarly("canary", "canary.mixins.json");
            if (isLithium) {
                com.evtetec.EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG Optimization] 'LevelNeighborSignalGuardMixin' is disabled because lithium is present (lithium replaces the accessor this guard wraps).");
                return false;
            }
        }

        // VMP (also bundled in SuperChunk) replaces ChunkMap.move, the method
        // ChunkMapTrackIndexMixin targets. Yield to it.
        if (mixinClassName.endsWith("ChunkMapTrackIndexMixin")
                && isModPresentEarly("vmp", "vmp.mixins.json")) {
            // The key is "trackindex" rather than the mixin's name, and this notice prints only
            // once.
            if (NOTED.add("trackindex")) com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG compat] ChunkMapTrackIndexMixin is NOT applied: VMP (or SuperChunk, which "
                + "contains it) replaces ChunkMap.move; universal.entity_track_index has no effect");
            return false;
        }

        // Adapters for other mods apply only when that mod is installed.
        if (mixinClassName.endsWith("EnvironmentAttributeSystemValueSamplerMixin")) {
            if (!isModPresentEarly("lithostitched", "lithostitched.mixins.json")) return false;
        }
        // contains, so any mixin with FriendsAndFoes anywhere in its full name, package included,
        // needs one of the two configs. Both probes use the same mod id, so the loader is asked
        // twice when its answer is no.
        if (mixinClassName.contains("FriendsAndFoes")
                && !isModPresentEarly("friendsandfoes", "friendsandfoes-common.mixins.json")
                && !isModPresentEarly("friendsandfoes", "friendsandfoes.mixins.json")) {
            return false;
        }
        if (mixinClassName.endsWith("ScalableLuxSectionStatusMixin")
                && !isModPresentEarly("scalablelux", "scalablelux.mixins.json")) {
            return false;
        }

        // A vanilla target that no longer has what the mixin needs runs as vanilla.
        if (targetClassName.replace('/', '.').startsWith("net.minecraft.")) {
            MixinCompat.Result vanillaResult = checkAgainstInstalledClass(targetClassName, mixinClassName);
            if (vanillaResult != null && !vanillaResult.compatible()) {
                com.evtetec.EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG compat] {} is NOT applied: the installed {} no longer has what it needs ({}). "
                    + "That part runs as vanilla instead of crashing; report this line.",
                    simple, targetClassName, vanillaResult.problem());
                return false;
            }
        }

        if (targetClassName.replace('/', '.')
                .startsWith("com.greymerk.roguelike.")) {
            // Roguelike Dungeons adapters apply only when its classes can be read.
            boolean installed;
            try {
                // Presence is tested by reading the target class itself; a throw from readClass
                // counts as absent.
                installed = readClass(targetClassName) != null;
            } catch (Throwable t) {
                installed = false;
            }
            if (!installed) {
                // The shared "roguelike-absent" key makes one line cover all of its adapters.
                if (NOTED.add("roguelike-absent")) com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] Roguelike Dungeons is not installed: its adapters are not applied");
                return false;
            }
            // Checked against the installed class before it is patched.
            MixinCompat.Result r = checkAgainstInstalledClass(targetClassName, mixinClassName);
            if (r != null) {
                String shortName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
                if (!r.compatible()) {
                    com.evtetec.EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG compat] {} is NOT applied: the installed {} no longer has what it needs ({}). "
                        + "The game runs that part unoptimised instead of crashing; update the mod or report this line.",
                        shortName, targetClassName, r.problem());
                    return false;
                }
                // This path logs on success too, with the member counts the check reports; the
                // net.minecraft. path above logs only on failure.
                com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] {} fits {} ({} shadowed members and {} required injectors checked)",
                    shortName, targetClassName, r.shadows(), r.injectors());
            }
        }

        // Every check either passed or did not concern this mixin.
        return true;
    }

    /**
     * Checks {@code mixinClassName} against the installed class it is about
     * to be applied to. Returns {@code null} when either class cannot be
     * read; Mixin then decides as usual.
     */
    private static MixinCompat.Result checkAgainstInstalledClass(
            String targetClassName, String mixinClassName) {
        // Both classes are read before checking. A null from either skips the check rather than
        // refusing the mixin.
        try {
            ClassNode target = readClass(targetClassName);
            ClassNode mixin = readClass(mixinClassName);
            if (target == null || mixin == null) return null;
            return MixinCompat.check(target, mixin);
        } catch (Throwable t) {
            // A read error is logged at info and treated as unknown, never as incompatible.
            com.evtetec.EvteTecOptimization.LOGGER.info(
                "[Structure OMG compat] could not read {} / {} to check them ({}: {}); Mixin decides as usual",
                targetClassName, mixinClassName, t.getClass().getSimpleName(), t.getMessage());
            return null;
        }
    }

    /**
     * Reads a class through Mixin's bytecode provider, else from its class
     * file through the Mixin service. Null when neither has it.
     */
    private static ClassNode readClass(String className) throws Exception {
        // Any failure on this first route, and a null node, falls through to the resource read;
        // only errors from the second route reach the caller.
        try {
            IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
            // false is the runTransformers flag, so the node holds the class as installed, before
            // any patching.
            ClassNode node = provider.getClassNode(className, false);
            if (node != null) return node;
        } catch (Throwable ignored) {
            // Fall back to reading the class file.
        }
        // Example: net.minecraft.world.level.Level becomes net/minecraft/world/level/Level.class.
        // A name that already uses slashes comes through unchanged.
        String path = className.replace('.', '/') + ".class";
        try (InputStream in = MixinService.getService().getResourceAsStream(path)) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            // SKIP_FRAMES leaves stack map frames out of the node.
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    /**
     * No target bookkeeping is kept.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    /**
     * Both apply hooks are left empty; every decision is made in shouldApplyMixin.
     */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
