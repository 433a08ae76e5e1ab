// Stand-in for the game (Minecraft): ZombieHorse, only the members the mod uses.
package net.minecraft.world.entity.animal.equine;

public class ZombieHorse extends AbstractHorse {
}
