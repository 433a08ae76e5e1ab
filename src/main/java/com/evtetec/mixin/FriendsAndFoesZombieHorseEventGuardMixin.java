/*
 * Cancels either of the two named spawn-event methods on ServerLevel at their LevelChunk.getPos
 * call unless the level is both thundering and raining, counting each cancellation in
 * OmgOpt.FRIENDS_AND_FOES_THROTTLED.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = ServerLevel.class, priority = 1500)
public abstract class FriendsAndFoesZombieHorseEventGuardMixin {
    /**
     * With require = 0, the injection is skipped when neither method name is found.
     */
    @Inject(
         method = {
             "wrapMethod$bnb000$friendsandfoes$addZombieHorseSpawnEvent",
             "friendsandfoes$addZombieHorseSpawnEvent"
         },
         at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getPos()Lnet/minecraft/world/level/ChunkPos;"),
         cancellable = true,
         require = 0
    )
    private void evteTec$guardZombieHorseSpawnStart(CallbackInfo ci) {
        if (!OmgOpt.friendsAndFoesOpt) return;
        ServerLevel level = (ServerLevel) (Object) this;
        // Example: rain without thunder fails the first test and cancels; only thunder together
        // with rain lets the method continue.
        if (!level.isThundering() || !level.isRaining()) {
            OmgOpt.FRIENDS_AND_FOES_THROTTLED.incrementAndGet();
            ci.cancel();
        }
    }
}
