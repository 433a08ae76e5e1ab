package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.AutoPreset;
import com.evtetec.opt.FileOptionBridge;
import com.evtetec.opt.JitTuning;
import com.evtetec.opt.OmgOpt;
import com.evtetec.util.MixinCompat;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Mixin config plugin. On load it applies the file options, the auto preset and the optional JIT
 *  tuning; per mixin it skips opt-in mixins whose toggle is off and yields mixins that conflict
 *  with other mods, recording every skipped mixin in {@link #YIELDED_PROPERTY}. */
public class OmgMainMixinPlugin implements IMixinConfigPlugin {
    /**
     * Runs once when the mixin config loads, before any shouldApplyMixin call, so the options and
     * preset are set before the toggles below are read.
     */
    public void onLoad(String mixinPackage) {
        // File options go first so the auto preset sees them when it runs.
        FileOptionBridge.apply();
        AutoPreset.apply();
        // JIT tuning is applied here, before the mixins below trigger game class loading.
        try {
            // The jitTuning flag is read only after both the file options and the preset have been
            // applied.
            if (OmgOpt.jitTuning) {
                String report = JitTuning.apply();
                if (report != null && !report.isEmpty())
                    EvteTecOptimization.LOGGER.info("[Structure OMG JIT] {}", report);
            }
        } catch (Throwable ignored) { /* tuning is best-effort; never crash startup */ }
    }

    public String getRefMapperConfig() { return null; }

    /**
     * Keys of compat messages already logged, so each warning appears at most once however many
     * targets are checked; the set is thread-safe.
     */
    private static final Set<String> NOTED =
        ConcurrentHashMap.newKeySet();

    /**
     * A comma-separated list of the simple names of skipped mixins, kept as a system property so
     * any code in the JVM can read it.
     */
    public static final String YIELDED_PROPERTY = "structure_omg_optimization.yielded_mixins";

    /** Record that a mixin was not applied. */
    private static synchronized void yielded(String simpleName) {
        // Synchronized, because reading and rewriting the property is not atomic and two
        // concurrent calls could lose a name.
        String old = System.getProperty(YIELDED_PROPERTY, "");
        // Wrapping both sides in commas matches whole names only, so "A" is not found inside
        // "AB,C"; a name already present is never added twice.
        if (!("," + old + ",").contains("," + simpleName + ",")) {
            System.setProperty(YIELDED_PROPERTY,
                old.isEmpty() ? simpleName : old + "," + simpleName);
        }
    }

    /** Is the loader reporting the mod loaded? Works on Fabric (FabricLoader.isModLoaded),
     * Forge and NeoForge (both expose {@code net.{minecraftforge,neoforged}.fml.ModList} with
     * {@code isLoaded(String)}). Checked reflectively so this stays loader-neutral; false if
     * anything fails. */
    private static boolean isModLoadedSafely(String modId) {
        try {
            // Each loader is tried in turn; a missing class or method throws and falls through to
            // the next try.
            Class<?> fl = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fl.getMethod("getInstance").invoke(null);
            return (Boolean) fl.getMethod("isModLoaded", String.class).invoke(instance, modId);
        } catch (Throwable ignored) { /* not Fabric */ }
        try {
            Class<?> modList = Class.forName("net.minecraftforge.fml.ModList");
            Method isLoaded = modList.getMethod("isLoaded", String.class);
            // Forge's isLoaded is called as a static method here, with a null receiver.
            return (Boolean) isLoaded.invoke(null, modId);
        } catch (Throwable ignored) { /* not Forge */ }
        try {
            Class<?> modList = Class.forName("net.neoforged.fml.ModList");
            Object instance = modList.getMethod("get").invoke(null); // NeoForge: ModList is instance-based
            return (Boolean) modList.getMethod("isLoaded", String.class).invoke(instance, modId);
        } catch (Throwable ignored) { /* not NeoForge either */ }
        // False also when the loader exists but the call failed, so a caller may wrongly treat a
        // mod as absent.
        return false;
    }

    /** Is a mod present? Uses the loader when it already knows the mod, but also falls
     * back to the presence of the mod's mixin config, since the loader's mod list may not
     * be built yet when mixins are applied. */
    private static boolean isModPresentEarly(String modId, String configFileName) {
        if (isModLoadedSafely(modId)) return true;
        // When the loader does not know the mod, the mixin config being readable through the Mixin
        // service counts as the mod being present.
        if (mixinConfigReadable(configFileName)) {
            // The "detected:" prefix keeps these keys apart from the fixed keys used in
            // shouldApplyMixin.
            if (NOTED.add("detected:" + modId))
                EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] '{}' detected through its mixin config {} (the loader's mod list is not built yet when mixins are applied)",
                    modId, configFileName);
            return true;
        }
        return false;
    }

    private static boolean mixinConfigReadable(String configFileName) {
        try (InputStream in =
                MixinService.getService().getResourceAsStream(configFileName)) {
            // A null stream means no such resource; the stream is opened only to test for it and
            // is closed again.
            return in != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Is Lithium, one of its ports or a bundle containing it present? */
    private static boolean lithiumFamilyPresent() {
        // Checks run in order and stop at the first family member found, so later configs may
        // never be probed.
        return isModPresentEarly("lithium", "lithium.mixins.json")
            || isModPresentEarly("radium", "radium.mixins.json")
            || isModPresentEarly("canary", "canary.mixins.json")
            || isModPresentEarly("superchunk", "superchunk-lithium.mixins.json");
    }

    /**
     * Called once per mixin; true means it is applied. Every false return first records the
     * mixin's simple name through yielded.
     */
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Jigsaw free-boxes hooks: opt-in, and skipped when structure_layout_optimizer is present.
        if ((mixinClassName.endsWith(".JigsawFreeBoxesPlacerMixin")
            || mixinClassName.endsWith(".JigsawFreeBoxesRootMixin"))
            && (!Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_free_boxes")
                || (MixinCompat.hasModOrMixin("structure_layout_optimizer",
                        "structure_layout_optimizer.mixins.json"))) ) {
            // The part after the last dot is the simple class name, or the whole string when there
            // is no dot.
            yielded(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1));
            return false;
        }
        // Opt-in toggles. All default off.
        if (mixinClassName.endsWith(".JigsawDupRewindMixin") && !Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_dup_rewind")) {
            yielded("JigsawDupRewindMixin"); return false; }
        if (mixinClassName.endsWith(".StructureTemplateJigsawCache262Mixin") && !Boolean.getBoolean("structure_omg_optimization.structure.jigsaw_list_cache262")) {
            yielded("StructureTemplateJigsawCache262Mixin"); return false; }
        if (mixinClassName.endsWith(".TemplateBuildListMixin") && !Boolean.getBoolean("structure_omg_optimization.structure.template_build_list")) {
            yielded("TemplateBuildListMixin"); return false; }
        // The two accessors are skipped together with StartSizeIndexMixin, so they only exist when
        // the mixin that uses them does.
        if ((mixinClassName.endsWith(".StartSizeIndexMixin")
                || mixinClassName.endsWith(".StructureTemplateManagerAccessor")
                || mixinClassName.endsWith(".StructureTemplateSizeAccessor"))
                && !Boolean.getBoolean("structure_omg_optimization.structure.start_size_index")) {
            yielded(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1)); return false; }
        // terrain.surface_deep: the surface source/condition fast paths and the stone-depth mixins are off by default.
        if ((mixinClassName.endsWith(".SurfaceDeepSourceMixin")
                || mixinClassName.endsWith(".SurfaceDeepConditionMixin")
                || mixinClassName.endsWith(".SurfaceStoneDepthMixin")
                || mixinClassName.endsWith(".SurfaceContextAccess"))
                && !Boolean.getBoolean("structure_omg_optimization.terrain.surface_deep")) {
            yielded(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1)); return false; }

        // Lithium replaces Level.getBlockState, the method this guard wraps, so it is skipped
        // when lithium is present.
        if (mixinClassName.endsWith("LevelNeighborSignalGuardMixin") && lithiumFamilyPresent()) {
            yielded("LevelNeighborSignalGuardMixin");
            if (NOTED.add("neighbor"))
                EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG Optimization] 'LevelNeighborSignalGuardMixin' is disabled because lithium is present "
                        + "(lithium replaces Level.getBlockState, the method this guard wraps).");
            return false;
        }

        // Lithium (and its relatives) already replace Brain.getRunningBehaviors with a cached
        // list of the running behaviors. Yield.
        if (mixinClassName.endsWith("BrainTickMixin") && lithiumFamilyPresent()) {
            yielded("BrainTickMixin");
            if (NOTED.add("braintick"))
                EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] BrainTickMixin is NOT applied: lithium already replaces "
                        + "Brain.getRunningBehaviors with a cached list of the running behaviors");
            return false;
        }

        // VMP (also bundled in SuperChunk) replaces ChunkMap.move, the method
        // ChunkMapTrackIndexMixin targets. Yield to it.
        if (mixinClassName.endsWith("ChunkMapTrackIndexMixin")
                && isModPresentEarly("vmp", "vmp.mixins.json")) {
            yielded("ChunkMapTrackIndexMixin");
            if (NOTED.add("trackindex"))
                EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] ChunkMapTrackIndexMixin is NOT applied: VMP (or "
                        + "SuperChunk, which contains it) replaces ChunkMap.move; "
                        + "universal.entity_track_index has no effect");
            return false;
        }

        // Mixins not named above are always applied.
        return true;
    }

    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those listed in the config.
     */
    public List<String> getMixins() { return null; }
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
