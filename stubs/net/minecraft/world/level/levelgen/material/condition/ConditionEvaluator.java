// Stand-in for the game (Minecraft): ConditionEvaluator (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.condition;

public interface ConditionEvaluator {
    boolean test();
}
