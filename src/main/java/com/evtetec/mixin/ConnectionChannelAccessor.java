package com.evtetec.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read/write access to {@link Connection}'s private {@code channel} field.
 */
@Mixin(Connection.class)
public interface ConnectionChannelAccessor {

    /**
     * Setter that replaces the private Netty channel of the connection.
     */
    @Accessor("channel")
    void evteTec$setChannel(Channel value);

    /**
     * Getter for the same private channel field.
     */
    @Accessor("channel")
    Channel evteTec$getChannel();
}
