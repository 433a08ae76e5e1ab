/*
 * Mixin generates a getter for the listener's connection; other code reaches it by casting a
 * ServerGamePacketListenerImpl to this interface.
 */
package com.evtetec.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link ServerGamePacketListenerImpl}'s private {@code connection} field.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerAccessor {
    @Accessor("connection")
    Connection evteTec$getConnection();
}
