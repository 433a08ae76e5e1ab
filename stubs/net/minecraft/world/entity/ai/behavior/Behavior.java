// Stand-in for the game (Minecraft): Behavior, only the members the mod uses.
package net.minecraft.world.entity.ai.behavior;

public abstract class Behavior<E> {

    public enum Status { STOPPED, RUNNING }
}
