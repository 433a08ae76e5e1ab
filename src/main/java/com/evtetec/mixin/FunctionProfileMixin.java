/*
 * Times each ServerFunctionManager.execute call while FunctionProfile is collecting, and records
 * the wall time, plus CPU time when FunctionProfile.cpu is set, under the function id.
 * FunctionProfile.current names the running function for the duration of the call, so a nested
 * call sees its own id and the caller's id is back when it returns.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.FunctionProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.server.ServerFunctionManager;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerFunctionManager.class)
public abstract class FunctionProfileMixin {

    @WrapMethod(method = "execute(Lnet/minecraft/commands/functions/CommandFunction;"
            + "Lnet/minecraft/commands/CommandSourceStack;)V", require = 0)
    private void evteTec$profileFunction(CommandFunction<CommandSourceStack> fn,
            CommandSourceStack src, Operation<Void> original) {
        if (!FunctionProfile.collecting() || fn == null) {
            original.call(fn, src);
            return;
        }
        // CPU time is sampled only with the cpu flag set; otherwise 0 is recorded.
        long c0 = FunctionProfile.cpu ? FunctionProfile.cpuNow() : 0L;
        long t0 = System.nanoTime();
        // Mark this function as the running one; the outer function is restored afterwards.
        Object outer = FunctionProfile.current;
        FunctionProfile.current = fn.id();
        try {
            original.call(fn, src);
        } finally {
            FunctionProfile.current = outer;
            // Wall time includes nested function calls and is recorded even when the function
            // throws; that exception still propagates after the finally block.
            long wall = System.nanoTime() - t0;
            try {
                FunctionProfile.record(fn.id(), wall, FunctionProfile.cpu ? (FunctionProfile.cpuNow() - c0) : 0L);
            } catch (Throwable ignored) {
                // never let profiling break a function run
            }
        }
    }
}
