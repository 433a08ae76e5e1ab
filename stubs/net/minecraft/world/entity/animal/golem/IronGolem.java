// Stand-in for the game (Minecraft): IronGolem, only the members the mod uses.
package net.minecraft.world.entity.animal.golem;

public class IronGolem extends net.minecraft.world.entity.Mob {
}
