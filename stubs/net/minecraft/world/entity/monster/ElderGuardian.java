// Stand-in for the game (Minecraft): ElderGuardian, only the members the mod uses.
package net.minecraft.world.entity.monster;

public class ElderGuardian extends net.minecraft.world.entity.Mob {
}
