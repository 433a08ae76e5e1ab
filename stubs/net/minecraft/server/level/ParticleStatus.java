// Stand-in for the game (Minecraft): ParticleStatus, a client setting.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL
}
