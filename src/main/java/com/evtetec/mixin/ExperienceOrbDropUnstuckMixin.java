/*
 * Wraps the level's box collision query inside an experience orb's tick, so that while
 * OmgOpt.dropUnstuckScan is set the answer comes from DropUnstuckPacer, which also receives the
 * game's own operation.
 */
package com.evtetec.mixin;

import com.evtetec.opt.DropUnstuckPacer;
import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** An experience orb's unstuck test asks DropUnstuckPacer instead of the level's full collision test. */
@Mixin(targets = "net.minecraft.world.entity.ExperienceOrb")
public abstract class ExperienceOrbDropUnstuckMixin {

    /**
     * With require = 0, a tick that has no matching noCollision call leaves this wrapper unapplied
     * instead of failing to load.
     */
    @WrapOperation(method = "tick()V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;noCollision(Lnet/minecraft/world/phys/AABB;)Z"),
            require = 0)
    private boolean evteTec$noCollision(Level level, AABB box, Operation<Boolean> original) {
        // The switch is read again on every call, so turning it off takes effect from the next orb
        // tick.
        return OmgOpt.dropUnstuckScan ? DropUnstuckPacer.noCollisionOrb(level, box, original)
                : original.call(level, box);
    }
}
