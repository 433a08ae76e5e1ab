/*
 * Calls shouldApplyMixin directly while changing the detected game version, system properties and
 * the set of mods the test loader reports. One plugin instance gives different answers as these
 * change, which shows it reads them at each call. The AfterEach clears the three properties,
 * empties the mod set and detects 26.2.0 again, so no test's setup leaks into the next.
 */
package com.evtetec.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.opt.MixinDecisions;
import com.evtetec.platform.GameVersion;
import com.evtetec.platform.GameVersions;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main plugin's decisions: 26.3 twins, 26.2-only mixins, an opt-in switch, bisecting, other mods. */
class EvteTecMixinPluginTest {
    private static final String P = "structure_omg_optimization.";
    private static final String M = "com.evtetec.mixin.";

    @TempDir
    Path dir;

    @AfterEach
    void clear() throws Exception {
        // Only these three properties are set by the tests, so only these need clearing.
        for (String p : new String[] {"structure.step_groups", "mixins_only", "mixins_off"}) System.clearProperty(P + p);
        FabricLoader.start(Set.of());
        version("26.2.0");
    }

    @Test
    void twinsAndTheirOlderCopiesFollowTheGameVersion() throws Exception {
        EvteTecMixinPlugin plugin = new EvteTecMixinPlugin();
        String twin = M + "v263.SpawnerStructureFastPathMixin";
        String only262 = M + "StructureStartRejectCounterMixin";
        String spawner = "net.minecraft.world.level.NaturalSpawner";
        String structure = "net.minecraft.world.level.levelgen.structure.Structure";

        version("26.2.0");
        assertFalse(plugin.shouldApplyMixin(spawner, twin));
        // A declined mixin leaves a reason that can be looked up by its class name.
        assertNotNull(MixinDecisions.declinedReason(twin));
        assertTrue(plugin.shouldApplyMixin(structure, only262));

        version("26.3.0");
        assertTrue(plugin.shouldApplyMixin(spawner, twin));
        assertFalse(plugin.shouldApplyMixin(structure, only262));
    }

    @Test
    void anOptInMixinWaitsForItsSwitch() {
        EvteTecMixinPlugin plugin = new EvteTecMixinPlugin();
        String target = "net.minecraft.world.level.chunk.ChunkGenerator";
        // step_groups is off unless its property is set to true.
        assertFalse(plugin.shouldApplyMixin(target, M + "DecorationStepGroupsMixin"));
        System.setProperty(P + "structure.step_groups", "true");
        assertTrue(plugin.shouldApplyMixin(target, M + "DecorationStepGroupsMixin"));
    }

    @Test
    void theBisectPropertiesPickMixinsBySimpleName() {
        EvteTecMixinPlugin plugin = new EvteTecMixinPlugin();
        String server = "net.minecraft.server.MinecraftServer";
        // The list is separated by commas with spaces and matches simple class names. Only the
        // listed mixins apply.
        System.setProperty(P + "mixins_only", "FarMobJanitorTickMixin, C2MEAutoSaveRateLimiterMixin");
        assertTrue(plugin.shouldApplyMixin(server, M + "FarMobJanitorTickMixin"));
        assertFalse(plugin.shouldApplyMixin(server, M + "MinecraftServerSaveBarrierMixin"));
        System.setProperty(P + "mixins_off", "FarMobJanitorTickMixin");
        // mixins_off overrides mixins_only for the same name.
        assertFalse(plugin.shouldApplyMixin(server, M + "FarMobJanitorTickMixin"));
        System.clearProperty(P + "mixins_only");
        // Once mixins_only is cleared, unlisted mixins apply again.
        assertTrue(plugin.shouldApplyMixin(server, M + "MinecraftServerSaveBarrierMixin"));
    }

    @Test
    void otherModsSwitchAdaptersOnAndYieldingMixinsOff() {
        EvteTecMixinPlugin plugin = new EvteTecMixinPlugin();
        String glare = M + "FriendsAndFoesGlareThrottleMixin";
        String glareTarget = "com.faboslav.friendsandfoes.common.entity.ai.brain.task.glare.GlareLocateDarkSpotTask";
        String trackIndex = M + "ChunkMapTrackIndexMixin";
        String chunkMap = "net.minecraft.server.level.ChunkMap";
        // With neither friendsandfoes nor vmp loaded, the glare adapter is skipped and the
        // track-index mixin applies.
        FabricLoader.start(Set.of("structure_omg_optimization", "minecraft"));
        assertFalse(plugin.shouldApplyMixin(glareTarget, glare));
        assertTrue(plugin.shouldApplyMixin(chunkMap, trackIndex));

        // With friendsandfoes and vmp both loaded, the outcome flips: the adapter applies and the
        // track-index mixin is declined.
        FabricLoader.start(Set.of("structure_omg_optimization", "minecraft", "friendsandfoes", "vmp"));
        assertTrue(plugin.shouldApplyMixin(glareTarget, glare));
        assertFalse(plugin.shouldApplyMixin(chunkMap, trackIndex));
    }

    private void version(String id) throws Exception {
        GameVersions.detect(GameVersion.class, dir, id);
    }
}
