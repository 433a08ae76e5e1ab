// Stand-in for the game (Minecraft): ProblemReporter, only the members the mod uses.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
