// Stand-in for Roguelike Dungeons: Coord, only the members the mod uses.
package com.greymerk.roguelike.editor;

public class Coord {
    public static final Coord ZERO = new Coord(0, 0, 0).freeze();

    private int x;
    private int y;
    private int z;
    private boolean frozen;

    public Coord(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Coord of(int x, int y, int z) { return new Coord(x, y, z); }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Coord copy() { return new Coord(x, y, z); }

    public Coord freeze() {
        frozen = true;
        return this;
    }

    public Coord withY(int y) { return new Coord(x, y, z); }

    public Coord add(Cardinal dir) { return add(dir, 1); }

    public Coord add(Cardinal dir, int amount) {
        if (frozen) throw new IllegalStateException("frozen coord");
        x += dir.dx * amount;
        y += dir.dy * amount;
        z += dir.dz * amount;
        return this;
    }

    public double distance(Coord other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Coord c && c.x == x && c.y == y && c.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
