// Stand-in for the game (Minecraft): ServerFunctionManager, only the members the mod uses.
package net.minecraft.server;

public class ServerFunctionManager {
}
