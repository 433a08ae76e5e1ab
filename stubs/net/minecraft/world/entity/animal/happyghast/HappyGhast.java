// Stand-in for the game (Minecraft): HappyGhast, only the members the mod uses.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.Entity;

public class HappyGhast extends Entity {
}
