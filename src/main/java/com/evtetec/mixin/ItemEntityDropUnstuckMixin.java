/*
 * Wraps the entity-aware collision query in a dropped item's tick, which passes the item along
 * with its box. While OmgOpt.dropUnstuckScan is set, DropUnstuckPacer answers with the game's
 * operation in hand; otherwise the game's own call runs.
 */
package com.evtetec.mixin;

import com.evtetec.opt.DropUnstuckPacer;
import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A dropped item's unstuck test asks DropUnstuckPacer instead of the level's full collision test. */
@Mixin(targets = "net.minecraft.world.entity.item.ItemEntity")
public abstract class ItemEntityDropUnstuckMixin {

    @WrapOperation(method = "tick()V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z"),
            require = 0)
    private boolean evteTec$noCollision(Level level, Entity item, AABB box, Operation<Boolean> original) {
        // This noCollision overload, unlike the orb's, carries the entity, so the pacer is given
        // the same three arguments as the game's call.
        return OmgOpt.dropUnstuckScan ? DropUnstuckPacer.noCollisionItem(level, item, box, original)
                : original.call(level, item, box);
    }
}
