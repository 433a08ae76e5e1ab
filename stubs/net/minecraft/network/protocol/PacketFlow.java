// Stand-in for the game (Minecraft): PacketFlow, the direction packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    /**
     * Only SERVERBOUND exists in this stub; the game also has CLIENTBOUND.
     */
    SERVERBOUND
}
