// Stand-in for the game (Minecraft): Ticket, only the members the mod uses.
package net.minecraft.server.level;

public class Ticket {
    public final TicketType type;
    private final int ticketLevel;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
    }

    public int getTicketLevel() { return ticketLevel; }

    public TicketType getType() { return type; }
}
