// Stand-in for the game (Minecraft): ServerChunkCache, only the members the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ChunkSource;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final TicketStorage ticketStorage = new TicketStorage();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The loaded (FULL) chunk, or null. */
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    public void addTicket(Ticket ticket, ChunkPos pos) {
        ticketStorage.tickets.computeIfAbsent(pos.pack(), k -> new ArrayList<>()).add(ticket);
    }

    /** Moves the player's chunk tickets along with it; the stand-in holds no tickets for players. */
    public void move(ServerPlayer player) {
    }

    public int getLoadedChunksCount() { return level.chunks.size(); }

    /** The stand-in generates no chunks: the future holds the chunk already loaded there, or null. */
    public CompletableFuture<LevelChunk> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        // Never loads or generates here, unlike the game, which schedules the chunk to the asked
        // status.
        return CompletableFuture.completedFuture(getChunkNow(x, z));
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicket(new Ticket(type, 33 - radius), pos); // 33: the ticket level of a FULL chunk
    }
}
