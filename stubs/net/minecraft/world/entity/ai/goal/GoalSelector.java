// Stand-in for the game (Minecraft): GoalSelector, only the members the mod uses.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {

    /** The stand-in runs no goals. */
    public void tickRunningGoals(boolean tickAllRunning) {
    }
}
