package com.evtetec.mixin;

import com.evtetec.cache.OmgCacheCommand;
import com.evtetec.opt.OmgOptCommand;

import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Commands.class)
public class CommandsRegisterMixin {
    /**
     * Registers /omgopt and /omgcache once the game has built its own command tree, on every
     * dispatcher the game creates (the server's and each reload's).
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void evteTec$registerCommands(CallbackInfo ci) {
        // Merged into Commands, so the cast through Object holds at run time.
        Commands commands = (Commands) (Object) this;
        // At the tail of the constructor, so these commands go into a tree that already holds the
        // game's own.
        OmgOptCommand.register(commands.getDispatcher());
        OmgCacheCommand.register(commands.getDispatcher());
    }
}
