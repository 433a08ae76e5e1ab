// Stand-in for the game (Minecraft): AbstractHorse, only the members the mod uses.
package net.minecraft.world.entity.animal.equine;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {

    public boolean tamed;

    public boolean isTamed() { return tamed; }
}
