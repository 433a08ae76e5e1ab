// Stand-in for the game (Minecraft): PlayerList, only the members the mod uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    public final List<ServerPlayer> players = new ArrayList<>();

    public int getPlayerCount() { return players.size(); }

    public List<ServerPlayer> getPlayers() { return players; }

    public final MinecraftServer server;
    private final PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR));
    }

    /** Joins the player: it gets a listener, enters its level and the list. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // The game also loads saved data, sends login packets and announces the join.
        player.connection = new ServerGamePacketListenerImpl(player);
        player.level().players.add(player);
        players.add(player);
    }

    /**
     * New on each call; the game keeps one per player.
     */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return new PlayerAdvancements(server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(player.getUUID() + ".json"));
    }

    /**
     * Likewise new on each call.
     */
    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return new ServerStatsCounter(server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(player.getUUID() + ".json"));
    }
}
