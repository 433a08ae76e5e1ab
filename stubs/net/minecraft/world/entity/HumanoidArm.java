// Stand-in for the game (Minecraft): HumanoidArm, a client setting.
package net.minecraft.world.entity;

public enum HumanoidArm {
    RIGHT
}
