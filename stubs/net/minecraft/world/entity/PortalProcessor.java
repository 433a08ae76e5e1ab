// Stand-in for the game (Minecraft): PortalProcessor, only the members the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.block.Portal;

public class PortalProcessor {
    public Portal portal;
    public int portalTime;

    public boolean isSamePortal(Portal other) { return portal == other; }

    public int getPortalTime() { return portalTime; }

    public boolean insidePortalThisTick;

    public boolean isInsidePortalThisTick() { return insidePortalThisTick; }
}
