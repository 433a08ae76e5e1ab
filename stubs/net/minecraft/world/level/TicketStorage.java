// Stand-in for the game (Minecraft): TicketStorage, only the members the mod uses.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.Ticket;

public class TicketStorage {
    /** The tickets by ChunkPos.pack. */
    public final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    public List<Ticket> getTickets(long pos) { return tickets.getOrDefault(pos, List.of()); }

    public interface TicketPredicate {
        boolean test(Ticket ticket, long pos);
    }
}
