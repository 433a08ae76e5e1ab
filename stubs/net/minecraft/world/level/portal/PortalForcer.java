// Stand-in for the game (Minecraft): PortalForcer, only the members the mod uses.
package net.minecraft.world.level.portal;

public class PortalForcer {
}
