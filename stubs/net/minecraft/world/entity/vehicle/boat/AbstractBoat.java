// Stand-in for the game (Minecraft): AbstractBoat, only the members the mod uses.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;

public class AbstractBoat extends Entity {
}
