// Stand-in for the game (Minecraft): ServerAdvancementManager, only the members the mod uses.
package net.minecraft.server;

public class ServerAdvancementManager {
}
