/*
 * Once the Entity constructor returns, reports the runtime class of each new entity (the concrete
 * subclass, not Entity) to DropUnstuckPacer.
 */
package com.evtetec.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.world.entity.Entity.class)
public abstract class EntityCollidableClassMixin {

    @org.spongepowered.asm.mixin.injection.Inject(method = "<init>", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
    private void evteTec$noteEntityClass(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        com.evtetec.opt.DropUnstuckPacer.noteEntityClass(getClass());
    }
}
