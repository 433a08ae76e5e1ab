/*
 * Stores one byte per block state and reads or writes it through the StoneFlag methods, with no
 * other logic.
 */
package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.StoneFlag;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Backs {@link StoneFlag} with a field on every block state. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateStoneFlagMixin implements StoneFlag {

    /**
     * Defaults to zero on every state until evteTec$setStone stores a value.
     */
    @Unique private byte evteTec$stoneFlag;

    @Override
    public byte evteTec$stone() {
        return evteTec$stoneFlag;
    }

    @Override
    public void evteTec$setStone(byte v) {
        evteTec$stoneFlag = v;
    }
}
