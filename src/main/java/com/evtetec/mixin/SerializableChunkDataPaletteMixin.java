package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.Codec;
import com.evtetec.opt.PaletteNbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@link PaletteNbt} build the NBT for the {@code CompoundTag.store} calls in
 * {@code SerializableChunkData.write(..)}. Values it does not handle go through the codec as before.
 *
 * <p>When checking is on, the codec's output is built as well and compared; on a mismatch the
 * codec's output is written.
 */
@Mixin(SerializableChunkData.class)
public abstract class SerializableChunkDataPaletteMixin {

    @WrapOperation(
            method = "write",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;store(Ljava/lang/String;Lcom/mojang/serialization/Codec;Ljava/lang/Object;)V"),
            require = 0)
    private void evteTec$store(
            final CompoundTag tag,
            final String name,
            final Codec<?> codec,
            final Object value,
            final Operation<Void> original
    ) {
        // A null result means PaletteNbt does not handle this name or value.
        final Tag mine = PaletteNbt.build(name, value, ((SerializableChunkData) (Object) this).containerFactory());
        if (mine == null) {
            original.call(tag, name, codec, value); // not handled by PaletteNbt - vanilla path
            return;
        }
        if (PaletteNbt.checking()) {
            final CompoundTag reference = new CompoundTag();
            // The codec writes into a separate tag here, so the real tag gets only one entry for
            // this name.
            original.call(reference, name, codec, value);
            final Tag expected = reference.get(name);
            // If the codec produced nothing, the vanilla store call is repeated on the real tag.
            if (expected == null) {
                original.call(tag, name, codec, value);
                return;
            }
            if (!PaletteNbt.compare(mine, expected)) {
                tag.put(name, expected); // mismatch: keep the vanilla encoding
                return;
            }
        }
        tag.put(name, mine);
    }
}
