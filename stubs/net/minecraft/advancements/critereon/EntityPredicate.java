// Stand-in for the game (Minecraft, 26.2 package): EntityPredicate, only the members the mod uses.
package net.minecraft.advancements.critereon;

public class EntityPredicate {
}
