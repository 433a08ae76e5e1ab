package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.IsStoneMemo;
import com.evtetec.terrain.v263.StoneFlag;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Terrain pass 263 — memoizes {@code MaterialSystem.isStone(state)} per block state through the
 * {@link StoneFlag} interface (0 = unknown, 1 = stone, 2 = not stone). Sampled calls are compared
 * against the original via {@link IsStoneMemo}.
 */
@Mixin(value = MaterialSystem.class)
public abstract class MaterialSystemIsStoneMixin {

    @WrapMethod(method = "isStone", require = 0)
    private boolean evteTec$isStone(BlockState state, Operation<Boolean> original) {
        if (!IsStoneMemo.usable()) {
            return original.call(state);
        }
        // states that don't implement StoneFlag fall back to the original
        try {
            StoneFlag sf = (StoneFlag) state;
            byte memo = sf.evteTec$stone();
            // 1 is stone, 2 is not stone, 0 is not yet known.
            if (memo != 0) {
                boolean m = memo == 1;
                // On a sampled check the memo is still returned; the original result is only
                // reported for comparison.
                if (IsStoneMemo.takeCheck()) {
                    boolean slow = original.call(state);
                    IsStoneMemo.compared(m, slow);
                    return m;
                }
                IsStoneMemo.HITS.increment();
                return m;
            }
            // first call for this state: ask the original and store the result
            boolean res = original.call(state);
            // Stored as 1 or 2 so that 0 keeps meaning unknown; a repeated first call just stores
            // the same value again.
            sf.evteTec$setStone(res ? (byte) 1 : (byte) 2);
            return res;
        } catch (ClassCastException cce) {
            return original.call(state);
        }
    }
}
