// Stand-in for the game (Minecraft): CommandSourceStack, who runs a command; prints and records what it is sent.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<String> sent = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * In this stub broadcastToOps is ignored and the text is only printed and recorded. Minecraft
     * sends it to the source and, when the flag is true, also to the server's operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        String text = message.get().getString();
        sent.add(text);
        System.out.println(text);
    }

    public void sendFailure(Component message) {
        String text = message.getString();
        sent.add(text);
        System.out.println("[failure] " + text);
    }

    /** Every line sent to this source, in order. */
    public List<String> sent() { return sent; }
}
