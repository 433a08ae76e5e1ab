// Stand-in for the game (Minecraft): AbstractPiglin, only the members the mod uses.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin extends net.minecraft.world.entity.Mob {
}
