// Stand-in for the game (Minecraft): Camel, only the members the mod uses.
package net.minecraft.world.entity.animal.camel;

public class Camel extends net.minecraft.world.entity.animal.equine.AbstractHorse {
}
