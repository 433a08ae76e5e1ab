// Stand-in for the game (Minecraft): EnderDragonPart, only the members the mod uses.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragonPart extends net.minecraft.world.entity.Entity {
}
