// Stand-in for Roguelike Dungeons: BoundingBox, only the members the mod uses.
package com.greymerk.roguelike.editor.boundingbox;

import com.greymerk.roguelike.editor.Coord;

public class BoundingBox implements IBounded {
    private Coord start;
    private Coord end;

    public BoundingBox(Coord start, Coord end) {
        this.start = start;
        this.end = end;
    }

    public BoundingBox combine(IBounded other) {
        Coord s = other.getStart();
        Coord e = other.getEnd();
        start = new Coord(Math.min(start.getX(), s.getX()), Math.min(start.getY(), s.getY()), Math.min(start.getZ(), s.getZ()));
        end = new Coord(Math.max(end.getX(), e.getX()), Math.max(end.getY(), e.getY()), Math.max(end.getZ(), e.getZ()));
        return this;
    }

    @Override
    public Coord getStart() { return start; }

    @Override
    public Coord getEnd() { return end; }
}
