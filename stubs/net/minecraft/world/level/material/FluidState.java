// Stand-in for the game (Minecraft): FluidState, only the members the mod uses.
package net.minecraft.world.level.material;

public record FluidState(boolean isSource) {

    /**
     * Flowing fluid counts as empty here; in the game only no fluid does.
     */
    public boolean isEmpty() { return !isSource; }
}
