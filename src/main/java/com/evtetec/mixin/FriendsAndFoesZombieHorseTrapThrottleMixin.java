/*
 * Lets the zombie horse trap goal's canUse run only when the horse's tickCount plus entity id is a
 * multiple of 5, answering false otherwise and counting each refusal in
 * OmgOpt.FRIENDS_AND_FOES_THROTTLED.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;

import net.minecraft.world.entity.animal.equine.ZombieHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/faboslav/friendsandfoes/common/entity/ai/goal/zombiehorse/ZombieHorseTrapTriggerGoal",
       remap = false)
public abstract class FriendsAndFoesZombieHorseTrapThrottleMixin {
    /**
     * When this is null, the vanilla canUse runs ungated.
     */
    @Shadow private ZombieHorse zombieHorse;

    @Inject(method = "canUse()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$throttleZombieHorseScan(CallbackInfoReturnable<Boolean> cir) {
        if (!OmgOpt.friendsAndFoesOpt || zombieHorse == null) return;
        // Example: tickCount 18 and id 2 give 20, so canUse proceeds; sums 21 to 24 are refused.
        if (((zombieHorse.tickCount + zombieHorse.getId()) % 5) != 0) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            cir.setReturnValue(false);
        }
    }
}
