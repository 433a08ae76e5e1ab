// Stand-in for the game (Minecraft): TicketType, only the members the mod uses.
package net.minecraft.server.level;

public enum TicketType {
    PORTAL, UNKNOWN;

    /** Whether a ticket of this type keeps its dimension ticking with no player in it. */
    public boolean shouldKeepDimensionActive() { return this == PORTAL; }
}
