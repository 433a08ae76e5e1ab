// Stand-in for the game (Minecraft): WitherBoss, only the members the mod uses.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.Mob;

public class WitherBoss extends Mob {
}
