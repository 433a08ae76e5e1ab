/*
 * Wraps each entity selector search. When the census is off, the search runs unchanged. When it is
 * on, the wrapper measures how long the search takes and reports the selector, its elapsed time,
 * its CPU time and its result count to SelectorCensus.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evtetec.opt.SelectorCensus;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Entity selector census: while on, records wall time, CPU time and result size of every {@code findEntities} call. */
@Mixin(EntitySelector.class)
public abstract class SelectorCensusMixin {

    @WrapMethod(method = "findEntities(Lnet/minecraft/commands/CommandSourceStack;)Ljava/util/List;", require = 0)
    private List<? extends Entity> evteTec$censusFind(final CommandSourceStack source, final Operation<List<? extends Entity>> original) throws CommandSyntaxException {
        // The flag is checked once per call, so a search that was already running when the census
        // was switched on is not recorded.
        if (!SelectorCensus.on) {
            return (List<? extends Entity>) original.call(source);
        }
        final ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        // CPU time counts only the time this thread spent computing. The nanoTime difference also
        // includes any time the thread was waiting, so the two numbers can differ.
        final long c0 = mx.getCurrentThreadCpuTime();
        final long t0 = System.nanoTime();
        final List<? extends Entity> result = (List<? extends Entity>) original.call(source);
        final long t1 = System.nanoTime();
        // Both durations are in nanoseconds. For example, t0 = 1,000 and t1 = 4,500 give a wall
        // time of 3,500.
        SelectorCensus.record((EntitySelector) (Object) this, t1 - t0, mx.getCurrentThreadCpuTime() - c0, result.size());
        return result;
    }
}
