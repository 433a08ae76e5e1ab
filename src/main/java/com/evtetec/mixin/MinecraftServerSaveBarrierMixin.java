/*
 * Wraps the whole saveAllChunks so a flush or forced save runs with OmgOpt.saveUnsliced set.
 * Afterwards it waits for the asynchronous level data writer, flushes player data and saves the
 * template hot set. The caller's flag value is restored at the end.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.AsyncLevelDataWriter;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.PlayerDataWriter;
import com.evtetec.opt.TemplateHotSet;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = MinecraftServer.class, priority = 500)
public abstract class MinecraftServerSaveBarrierMixin {

    @Unique
    private static final boolean evteTec$NO_BARRIER = Boolean.getBoolean("structure_omg_optimization.test_no_save_barrier");

    @WrapMethod(method = "saveAllChunks(ZZZ)Z", require = 0)
    private boolean evteTec$wrapSaveAllChunks(boolean silent, boolean flush, boolean force, Operation<Boolean> original) {
        boolean unsliced = flush || force;
        // Captured before any change, so a caller that already set the flag still gets the barrier
        // and keeps its value.
        boolean prev = OmgOpt.saveUnsliced;
        if (unsliced) {
            OmgOpt.saveUnsliced = true;
        }
        try {
            return original.call(silent, flush, force);
        } finally {
            try {
                // The barrier also runs when a caller had already set saveUnsliced; a system
                // property can skip it.
                if ((unsliced || prev) && !evteTec$NO_BARRIER) {
                    AsyncLevelDataWriter.barrier();
                    PlayerDataWriter.flush();
                    TemplateHotSet.save();
                }
            } finally {
                // Restored in an inner finally, so it happens even if a barrier step throws; only
                // this call's change is undone.
                if (unsliced) {
                    OmgOpt.saveUnsliced = prev;
                }
            }
        }
    }

}
