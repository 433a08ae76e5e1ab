// Stand-in for the game (Minecraft): Connection, only the members the mod uses.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;
import io.netty.channel.Channel;

public class Connection {

    public final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /**
     * Always false in this stub, unlike the game, where it reports whether the channel is open.
     */
    public boolean isConnected() { return false; }

    private Channel channel;

    private int sentPackets;
}
