package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.BeardifierAudit;

import net.minecraft.world.level.levelgen.Beardifier;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Audits {@code sampleValueUnchecked}: each sample is recomputed with the full candidate stacks
 * and any bitwise difference is reported; the narrowed value is always returned.
 * {@code require=0}: if the method is missing, the audit disappears and nothing breaks.
 */
@Mixin(value = Beardifier.class, priority = 5000)
public abstract class BeardifierAuditMixin {
    @WrapMethod(method = "sampleValueUnchecked", require = 0)
    private float evteTec$audit(int x, int y, int z, Operation<Float> original) {
        float narrowed = original.call(x, y, z);
        // A nested call made during a full recompute returns here at once, so the audit never
        // recurses.
        if (BeardifierAudit.full()) return narrowed;
        BeardifierAudit.set(true);
        float full;
        // The flag is reset in finally so an exception cannot leave later samples in full mode.
        try {
            full = original.call(x, y, z);
        } finally {
            BeardifierAudit.set(false);
        }
        BeardifierAudit.CALLS.increment();
        BeardifierAudit.tick();
        // The comparison is on raw bits: 0.0 against -0.0 counts as a difference, and identical
        // NaN bits match.
        if (Float.floatToRawIntBits(narrowed) != Float.floatToRawIntBits(full)) {
            BeardifierAudit.report(x, y, z, narrowed, full);
        }
        return narrowed;
    }
}
