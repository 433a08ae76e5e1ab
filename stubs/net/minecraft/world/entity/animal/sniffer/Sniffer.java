// Stand-in for the game (Minecraft): Sniffer, only the members the mod uses.
package net.minecraft.world.entity.animal.sniffer;

public class Sniffer extends net.minecraft.world.entity.animal.Animal {
}
