package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.ChunkWaitStats;

import java.util.function.BooleanSupplier;

import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Measures how long a chunk event-loop thread sits in {@code BlockableEventLoop.managedBlock}.
 * Only loops that {@link ChunkWaitStats#isChunkLoop} accepts are timed, and only while
 * {@link ChunkWaitStats#ON} is set; everything else calls straight through.
 *
 * <p>{@code require = 0}: a missing target leaves the method untouched instead of failing the boot.
 */
@Mixin(BlockableEventLoop.class)
public abstract class BlockableEventLoopChunkWaitMixin {

    @WrapMethod(method = "managedBlock(Ljava/util/function/BooleanSupplier;)V", require = 0)
    private void evteTec$chunkWait(BooleanSupplier done, Operation<Void> original) {
        // The check runs before timing so untimed loops pay only this test.
        if (!ChunkWaitStats.ON || !ChunkWaitStats.isChunkLoop(this)) {
            original.call(done);
            return;
        }
        // nanoTime is monotonic, so the measured wait cannot go negative from a clock change.
        long t0 = System.nanoTime();
        try {
            original.call(done);
        } finally {
            // An exception thrown from record() in the finally would replace the propagating one,
            // so it is swallowed here.
            try { ChunkWaitStats.record(System.nanoTime() - t0); } catch (Throwable ignored) {}
        }
    }
}
