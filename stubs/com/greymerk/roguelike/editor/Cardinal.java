// Stand-in for Roguelike Dungeons: Cardinal, only the members the mod uses.
package com.greymerk.roguelike.editor;

import java.util.List;

public enum Cardinal {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    public static final List<Cardinal> directions = List.of(NORTH, EAST, SOUTH, WEST);

    final int dx;
    final int dy;
    final int dz;

    Cardinal(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static Cardinal reverse(Cardinal dir) {
        return switch (dir) {
            case NORTH -> SOUTH; case SOUTH -> NORTH; case EAST -> WEST; case WEST -> EAST; case UP -> DOWN; case DOWN -> UP;
        };
    }

    public static Cardinal left(Cardinal dir) {
        return switch (dir) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> dir;
        };
    }

    public static Cardinal right(Cardinal dir) { return reverse(left(dir)); }
}
