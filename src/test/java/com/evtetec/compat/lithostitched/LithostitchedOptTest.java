/*
 * Checks that the sampler handlers run the wrapped computation once per key. The operation returns
 * its own running call count, so each value a handler returns tells how many real computations
 * have happened so far.
 */
package com.evtetec.compat.lithostitched;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The sampler's computations as EnvironmentAttributeSystemValueSamplerMixin routes them. */
class LithostitchedOptTest {

    final Object sampler = new Object();
    final AtomicInteger computed = new AtomicInteger();
    final Operation<Integer> original = args -> computed.incrementAndGet();

    Integer positional(int tick, Vec3 pos) {
        return LithostitchedOpt.handleComputePositional(sampler, null, 0, List.of(), tick, pos, null, original);
    }

    @Test
    void oneComputationPerTickIdAndPosition() {
        OmgOpt.lithostitchedOpt = true;
        Vec3 here = new Vec3(1, 64, 2);
        // The first positional call computes, giving 1.
        assertEquals(1, positional(5, here));
        // The same tick and position are answered from memory, so the value stays 1.
        assertEquals(1, positional(5, here));
        // Moving one block up is a new key, giving 2.
        assertEquals(2, positional(5, new Vec3(1, 65, 2)));
        // The same position on tick 6 is also a new key, giving 3.
        assertEquals(3, positional(6, new Vec3(1, 65, 2)));

        // The non-positional handler is keyed on the tick: tick 6 computes 4, the repeat returns
        // 4, and tick 7 computes 5.
        assertEquals(4, LithostitchedOpt.handleComputeNotPositional(sampler, null, 0, List.of(), 6, original));
        assertEquals(4, LithostitchedOpt.handleComputeNotPositional(sampler, null, 0, List.of(), 6, original));
        assertEquals(5, LithostitchedOpt.handleComputeNotPositional(sampler, null, 0, List.of(), 7, original));
    }

    @Test
    void switchedOffEveryCallComputes() {
        OmgOpt.lithostitchedOpt = false;
        Vec3 here = new Vec3(0, 0, 0);
        positional(1, here);
        positional(1, here);
        assertEquals(2, computed.get());
        // The switch is static, so it is set back on.
        OmgOpt.lithostitchedOpt = true;
    }
}
