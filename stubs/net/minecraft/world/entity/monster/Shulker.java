// Stand-in for the game (Minecraft): Shulker, only the members the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;

public class Shulker extends Entity {
}
