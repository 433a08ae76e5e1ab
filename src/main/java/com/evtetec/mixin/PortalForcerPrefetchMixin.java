package com.evtetec.mixin;

import com.evtetec.opt.PortalPrefetch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.portal.PortalForcer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Before the game creates a new exit portal, PortalPrefetch places its tickets and may hold the
 * trip; its Hold leaves through the search that EntityPortalPrefetchMixin catches.
 */
@Mixin(PortalForcer.class)
public abstract class PortalForcerPrefetchMixin {

    @Inject(method = "createPortal(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction$Axis;)Ljava/util/Optional;",
            at = @At("HEAD"), require = 0)
    private void evteTec$beforeCreate(BlockPos pos, Direction.Axis axis, CallbackInfoReturnable<?> cir) {
        // Not cancellable: this hook never replaces the game's result. A hold can only end the
        // call by leaving through it.
        PortalPrefetch.beforeCreate(PortalPrefetch.current(), (PortalForcer) (Object) this, pos);
    }
}
