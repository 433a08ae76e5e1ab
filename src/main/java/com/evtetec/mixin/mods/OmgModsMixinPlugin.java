/*
 * shouldApplyMixin picks a probe class from substrings of the mixin class name, and present checks
 * for that class's file through the Mixin service without loading the class. The first time each
 * probe is found, one log line is written, tracked by NOTED. The other hooks are empty or return
 * null.
 */
package com.evtetec.mixin.mods;

import com.evtetec.EvteTecOptimization;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies the mod integration mixins only when their target mod (Friends and Foes,
 * Carpet-Sky-Additions, Roguelike) is present, probed by a class resource lookup.
 * Other mixins are always applied.
 */
public class OmgModsMixinPlugin implements IMixinConfigPlugin {

    /**
     * The concurrent set makes add atomic, and add returns true only once per probe name, which
     * keeps the log line from repeating.
     */
    private static final Set<String> NOTED = ConcurrentHashMap.newKeySet();

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    private static boolean present(String className) {
        // For example, com.greymerk.roguelike.Roguelike becomes
        // com/greymerk/roguelike/Roguelike.class.
        String resource = className.replace('.', '/') + ".class";
        try (InputStream in = MixinService.getService().getResourceAsStream(resource)) {
            return in != null;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String probe = null;
        // Branches are tested in order, so a name containing both FriendsAndFoes and CoralSpreader
        // probes Friends and Foes.
        if (mixinClassName.contains("FriendsAndFoes")) {
            probe = "com.faboslav.friendsandfoes.common.FriendsAndFoes";
        } else if (mixinClassName.contains("CoralSpreader")) {
            probe = "com.jsorrell.carpetskyadditions.helpers.CoralSpreader";
        } else if (mixinClassName.contains("Roguelike") || mixinClassName.contains("SteppedMixin")) {
            probe = "com.greymerk.roguelike.Roguelike";
        }
        if (probe == null) {
            return true;
        }
        boolean there = present(probe);
        // Missing mods are not logged, and a mod that is found is logged once.
        if (there && NOTED.add(probe)) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG compat] {} found: its adapters are applied",
                    probe.substring(probe.lastIndexOf('.') + 1));
        }
        return there;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
