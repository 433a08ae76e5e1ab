// Stand-in for the game (Minecraft): Warden, only the members the mod uses.
package net.minecraft.world.entity.monster.warden;

public class Warden extends net.minecraft.world.entity.Mob {
}
