// Stand-in for the game (Minecraft): Beardifier (26.2 and 26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    public static final ContextKey<Beardifier> CONTEXT_KEY = new ContextKey<>("beardifier");
    public static final Beardifier EMPTY = new Beardifier(List.of(), List.of(), null);

    private final List<Rigid> pieces;
    private final List<JigsawJunction> junctions;
    private final BoundingBox affectedBox;

    public Beardifier(List<Rigid> pieces, List<JigsawJunction> junctions, BoundingBox affectedBox) {
        this.pieces = pieces;
        this.junctions = junctions;
        this.affectedBox = affectedBox;
    }

    /** Nothing near adds nothing; the stand-in does not shape terrain around pieces. */
    public double compute(DensityFunction.FunctionContext context) {
        if (pieces.isEmpty() && junctions.isEmpty()) return 0.0;
        // The game sums the terrain shaping of each nearby piece and junction here; this stub
        // throws instead.
        throw new UnsupportedOperationException("the stand-in does not compute beards");
    }

    public double minValue() { return Double.NEGATIVE_INFINITY; }

    public double maxValue() { return Double.POSITIVE_INFINITY; }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
