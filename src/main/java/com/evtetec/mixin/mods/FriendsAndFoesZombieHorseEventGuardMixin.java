package com.evtetec.mixin.mods;

import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards the Friends and Foes zombie horse spawn event merged into {@link ServerLevel}.
 * The listed names cover the handler and its wrapped variants; the injection point is the
 * read of {@code enableZombieHorseTrap}.
 */
@Pseudo
@Mixin(value = ServerLevel.class, priority = 1500)
public abstract class FriendsAndFoesZombieHorseEventGuardMixin {

    /**
     * Cancels the spawn event unless both checked level conditions hold.
     */
    @Inject(
            method = {
                    "wrapMethod$zii000$friendsandfoes$addZombieHorseSpawnEvent",
                    "wrapMethod$zbc000$friendsandfoes$addZombieHorseSpawnEvent",
                    "wrapMethod$bnb000$friendsandfoes$addZombieHorseSpawnEvent",
                    "friendsandfoes$addZombieHorseSpawnEvent"
            },
            at = @At(
                    value = "FIELD",
                    target = "Lcom/faboslav/friendsandfoes/common/config/FriendsAndFoesConfig;enableZombieHorseTrap:Z",
                    opcode = Opcodes.GETFIELD,
                    remap = false
            ),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void evteTec$guardZombieHorseSpawnStart(CallbackInfo ci) {
        // With the option off the event runs unchanged.
        if (!OmgOpt.friendsAndFoesOpt) return;
        // The mixin is merged into ServerLevel, so this is the level whose event is running.
        ServerLevel level = (ServerLevel) (Object) this;
        // The event proceeds only when both level conditions are true; otherwise it is cancelled
        // at the config read, before the handler's code that follows that read.
        if (level.m_46470_() && level.m_46471_()) return;
        OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
        ci.cancel();
    }
}
