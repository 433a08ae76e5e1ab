/*
 * Hooks the two item-list writes in Player.addAdditionalSaveData and routes each through
 * NbtKeyFilter per player and key; the original call runs only when the filter declines to skip.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.NbtKeyFilter;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Skips Inventory.save and PlayerEnderChestContainer.createTag while saving a player when
 * NbtKeyFilter says the "Inventory" or "EnderItems" key is to be skipped for that player. */
@Mixin(Player.class)
public abstract class PlayerSaveSkipMixin {

    /**
     * With require = 0, the mixin still loads if this call site is not found, and the hook then
     * simply does nothing.
     */
    @WrapOperation(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Inventory;save(Lnet/minecraft/nbt/ListTag;)Lnet/minecraft/nbt/ListTag;"),
                   require = 0)
    private ListTag evteTec$inventory(Inventory inventory, ListTag list, Operation<ListTag> original) {
        // On a skip, the incoming list comes back untouched, so no inventory items are written
        // into it; the cast through Object lets this mixin class be treated as the Entity it is
        // applied to.
        return NbtKeyFilter.skip((Entity) (Object) this, "Inventory") ? list : original.call(inventory, list);
    }

    @WrapOperation(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/PlayerEnderChestContainer;createTag()Lnet/minecraft/nbt/ListTag;"),
                   require = 0)
    private ListTag evteTec$enderChest(PlayerEnderChestContainer chest,
                                            Operation<ListTag> original) {
        // There is no incoming list to hand back here, so a skip returns a new empty ListTag
        // instead of the chest contents.
        return NbtKeyFilter.skip((Entity) (Object) this, "EnderItems") ? new ListTag() : original.call(chest);
    }
}
