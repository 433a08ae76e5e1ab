// Stand-in for the game (Minecraft): Rotation, only the members the mod uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** The four rotations in a random order (a Fisher-Yates shuffle drawing from random). */
    public static List<Rotation> getShuffled(RandomSource random) {
        List<Rotation> list = new ArrayList<>(List.of(values()));
        for (int i = list.size(); i > 1; i--) list.set(i - 1, list.set(random.nextInt(i), list.get(i - 1)));
        return list;
    }
}
