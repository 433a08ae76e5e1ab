// Stand-in for the game (Minecraft): NameAndId, only the members the mod uses.
package net.minecraft.server.players;

public class NameAndId {
}
