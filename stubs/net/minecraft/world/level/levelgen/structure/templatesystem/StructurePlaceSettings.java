// Stand-in for the game (Minecraft): StructurePlaceSettings, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import java.util.ArrayList;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }

    /** The stand-in picks by the position hash (the game draws with a random seeded from it). */
    public StructureTemplate.Palette getRandomPalette(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        // An empty list throws ArithmeticException here; the game throws IllegalStateException.
        return palettes.get(Math.floorMod(pos.hashCode(), palettes.size()));
    }

    private BoundingBox boundingBox;

    private boolean knownShape;

    private final List<StructureProcessor> processors = new ArrayList<>();

    public BoundingBox getBoundingBox() { return boundingBox; }

    public boolean getKnownShape() { return knownShape; }

    public List<StructureProcessor> getProcessors() { return processors; }
}
