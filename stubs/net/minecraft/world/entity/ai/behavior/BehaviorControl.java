// Stand-in for the game (Minecraft): BehaviorControl, one behaviour of a brain.
package net.minecraft.world.entity.ai.behavior;

public interface BehaviorControl<E> {
    Behavior.Status getStatus();
}
