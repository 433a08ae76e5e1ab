/*
 * Replaces the codec's NBT encoding of paletted containers inside ChunkSerializer.write with a tag
 * built by PaletteNbt. Calls with other ops or values go to the original codec. If
 * PaletteNbt.build returns null, the original encoding is used. In checking mode the original also
 * runs, and its result is returned whenever it failed or differs from the built tag.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.evtetec.opt.PaletteNbt;

import java.util.Optional;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(net.minecraft.world.level.chunk.storage.ChunkSerializer.class)
public abstract class ChunkSerializerPaletteMixin {
    @WrapOperation(
        method = "write",
        at = @At(value = "INVOKE", target = "Lcom/mojang/serialization/Codec;encodeStart(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"),
        require = 0)
    private static <T> DataResult<Tag> evteTec$encodeStart(Codec<T> codec, DynamicOps<?> ops, Object value,
                                                                Operation<DataResult<Tag>> original) {
        // This is an identity check against the NbtOps instance; any other DynamicOps object takes
        // the original path.
        if (ops != NbtOps.f_128958_ || !(value instanceof PalettedContainerRO<?> container)) {
            return original.call(codec, ops, value);
        }
        Tag mine = PaletteNbt.build(container);
        if (mine == null) return original.call(codec, ops, value);
        if (PaletteNbt.checking()) {
            DataResult<Tag> refResult = original.call(codec, ops, value);
            Optional<Tag> refOpt = refResult.result();
            // A failed reference encoding has an empty result, so the failure itself is returned.
            if (refOpt.isEmpty() || !PaletteNbt.compare(mine, refOpt.get())) {
                return refResult;
            }
        }
        // Outside checking mode the codec never runs for this value; the built tag is wrapped as a
        // success directly.
        return DataResult.success(mine);
    }
}
