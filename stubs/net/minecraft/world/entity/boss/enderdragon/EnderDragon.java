// Stand-in for the game (Minecraft): EnderDragon, only the members the mod uses.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Mob;

public class EnderDragon extends Mob {
}
