/*
 * Runs TagLoader's build and load inside one static lock, so across all TagLoader instances only
 * one thread at a time is inside either method.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(TagLoader.class)
public abstract class TagLoaderConcurrencyGuardMixin {
    /**
     * The lock is static, so it is shared by every TagLoader and covers both wrapped methods. A
     * thread already holding it can enter again, because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();

    @WrapMethod(method = "build(Ljava/util/Map;)Ljava/util/Map;")
    private Map<?, ?> evteTec$synchronizeBuild(Map<?, ?> raw, Operation<Map<?, ?>> original) {
        synchronized (LOCK) {
            return original.call(raw);
        }
    }

    @WrapMethod(method = "load(Lnet/minecraft/server/packs/resources/ResourceManager;)Ljava/util/Map;")
    private Map<?, ?> evteTec$synchronizeLoad(ResourceManager manager, Operation<Map<?, ?>> original) {
        synchronized (LOCK) {
            return original.call(manager);
        }
    }
}
