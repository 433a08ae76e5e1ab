package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.HotSetDump;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.ResourceManagerTemplateSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the structure-id demand: every Identifier passed to
 * ResourceManagerTemplateSource.load(Identifier) is handed to HotSetDump while
 * the dump is enabled. When it is not, the hook returns at once.
 */
@Mixin(ResourceManagerTemplateSource.class)
public class PreBakeHotSetMixin {

    /**
     * Ensures the ON message and the hook install happen once across threads.
     */
    private static final AtomicBoolean evteTec$announced = new AtomicBoolean();
    /** Latched the first time a record throws, so the warning is logged once. */
    private static final AtomicBoolean evteTec$failed = new AtomicBoolean();
    private static volatile boolean evteTec$hooked;

    @Inject(
            method = "load(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;",
            at = @At("HEAD")
    )
    private void evteTec$recordDemand(Identifier id, CallbackInfoReturnable<Optional<?>> cir) {
        // Checked before anything else, so a disabled dump costs one call.
        if (!HotSetDump.enabled()) return;
        try {
            if (evteTec$announced.compareAndSet(false, true)) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG PreBake] hot-set dump is ON; every pack structure id a world asks for is appended");
                evteTec$installFlushHook();
            }
            HotSetDump.record(id.toString());
        } catch (Throwable t) {
            // Measurement must never error into structure loading.
            if (evteTec$failed.compareAndSet(false, true)) {
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG PreBake] hot-set record failed and is now off: {}", t.toString());
            }
        }
    }

    /** Registers a shutdown hook that flushes the dump and reports its size.
     *  Installed only once the dump is on. */
    private static void evteTec$installFlushHook() {
        // Check-then-set on a volatile is not atomic; here it is reached only after the
        // compareAndSet in recordDemand, which admits one caller.
        if (evteTec$hooked) return;
        evteTec$hooked = true;
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                HotSetDump.flush();
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG PreBake] hot-set: {} distinct structure ids",
                        HotSetDump.size());
            }, "EvteTec-HotSetReport"));
        } catch (Throwable ignored) {
            // Measurement must degrade to inert.
        }
    }
}
