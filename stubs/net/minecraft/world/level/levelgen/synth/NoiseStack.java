// Stand-in for the game (Minecraft): NoiseStack (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

public class NoiseStack {
}
