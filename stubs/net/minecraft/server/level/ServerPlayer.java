// Stand-in for the game (Minecraft): ServerPlayer, only the members the mod uses.
package net.minecraft.server.level;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends Player {
    public GlobalPos lastDeathLocation;
    public RespawnConfig respawnConfig;

    public Optional<GlobalPos> getLastDeathLocation() { return Optional.ofNullable(lastDeathLocation); }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    public record RespawnConfig(LevelData.RespawnData respawnData) {
    }

    public final MinecraftServer server;
    public final ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;
    public int ticks;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        this.server = server;
        this.level = level;
        this.profile = profile;
        this.uuid = profile.id();
        this.clientInformation = info;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) level; }

    public ClientInformation clientInformation() { return clientInformation; }

    /**
     * Only moves the player; the game also sends the move to the client.
     */
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /** Sends the abilities to the client; the stand-in has none to tell. */
    public void onUpdateAbilities() {
    }

    /**
     * Only counts ticks; the game's doTick runs the player's full tick.
     */
    public void doTick() { ticks++; }
}
