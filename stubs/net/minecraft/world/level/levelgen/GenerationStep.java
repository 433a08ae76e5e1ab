// Stand-in for the game (Minecraft): GenerationStep, only the members the mod uses.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Decoration { SURFACE_STRUCTURES }
}
