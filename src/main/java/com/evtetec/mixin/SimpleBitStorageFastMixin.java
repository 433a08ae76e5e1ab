package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.util.SimpleBitStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Calls the index range validation only when the index is actually out of range. */
@Mixin(SimpleBitStorage.class)
public abstract class SimpleBitStorageFastMixin {

    /**
     * The range check runs only on an out-of-range index, so a bad index still gets the library's
     * own exception and message.
     */
    @WrapOperation(
            method = "get(I)I",
            at = @At(value = "INVOKE", target = "Lorg/apache/commons/lang3/Validate;"
                    + "inclusiveBetween(JJJ)V"),
            require = 0
    )
    private static void evteTec$skipValidationGet(long start, long end, long value,
                                                       Operation<Void> original) {
        // Inclusive on both ends, like inclusiveBetween: with start 0 and end 4095, an index of
        // 4095 passes and 4096 calls through and throws.
        if (value < start || value > end) {
            original.call(start, end, value);
        }
    }

    /**
     * Same guard for set, so writes keep the same out-of-range failure.
     */
    @WrapOperation(
            method = "set(II)V",
            at = @At(value = "INVOKE", target = "Lorg/apache/commons/lang3/Validate;"
                    + "inclusiveBetween(JJJ)V"),
            require = 0
    )
    private static void evteTec$skipValidationSet(long start, long end, long value,
                                                       Operation<Void> original) {
        if (value < start || value > end) {
            original.call(start, end, value);
        }
    }

    /**
     * Same guard for getAndSet.
     */
    @WrapOperation(
            method = "getAndSet(II)I",
            at = @At(value = "INVOKE", target = "Lorg/apache/commons/lang3/Validate;"
                    + "inclusiveBetween(JJJ)V"),
            require = 0
    )
    private static void evteTec$skipValidationGetAndSet(long start, long end, long value,
                                                            Operation<Void> original) {
        if (value < start || value > end) {
            original.call(start, end, value);
        }
    }
}
