// Stand-in for the game (Minecraft): ChatVisiblity, a client setting.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL
}
