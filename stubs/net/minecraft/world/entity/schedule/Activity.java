// Stand-in for the game (Minecraft): Activity, what a brain is doing (only the type the mod names).
package net.minecraft.world.entity.schedule;

public class Activity {
}
