package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Decides per world whether the corner-column cache may be used: every density function in the
 * noise router must belong to a known vanilla family, and no beardifier may sit inside an
 * {@code Interpolated} function or under the preliminary surface level. Afterwards the optional
 * solid-cell and sky-cell analyses run on the same router.
 */
public final class CornerGate {
    /**
     * Prefix of the vanilla level generation package; allowed classes are matched against it by
     * name.
     */
    private static final String LEVELGEN = "net.minecraft.world.level.levelgen.";

    private CornerGate() {
    }

    /**
     * Never throws for a bad router: any runtime or linkage failure yields a table that is off,
     * with the exception text as the reason.
     */
    public static CornerTable build(NoiseGeneratorSettings ngs) {
        try {
            NoiseRouter router = ngs.noiseRouter();
            Set<String> foreign = new TreeSet<>();
            // One-element array so the anonymous visitors can set the flag; locals they capture
            // must be effectively final.
            boolean[] beardifierInside = new boolean[]{false};

            // Visits every function in the router, so a single class of another mod anywhere is
            // enough to record it.
            router.mapAll(new DensityFunction.Visitor() {
                @Override public DensityFunction apply(DensityFunction f) {
                    String n = f.getClass().getName();
                    if (!allowed(n)) {
                        foreign.add(n);
                    }
                    // A beardifier under an Interpolated marker turns the cache off.
                    // The marker type is compared by its name.
                    if (f instanceof DensityFunctions.MarkerOrMarked m
                        && "Interpolated".equals(String.valueOf(m.type()))) {
                        // Walks only the wrapped subtree of this marker, so a beardifier elsewhere
                        // in the router is not counted here.
                        m.wrapped().mapAll(new DensityFunction.Visitor() {
                            @Override public DensityFunction apply(DensityFunction g) {
                                if (g instanceof DensityFunctions.BeardifierOrMarker) {
                                    beardifierInside[0] = true;
                                }
                                return g;
                            }
                        });
                    }
                    return f;
                }
            });

            // A beardifier under the preliminary surface level counts the same way.
            boolean[] beardifierInSurface = new boolean[]{false};
            router.preliminarySurfaceLevel().mapAll(new DensityFunction.Visitor() {
                @Override public DensityFunction apply(DensityFunction g) {
                    if (g instanceof DensityFunctions.BeardifierOrMarker) {
                        beardifierInSurface[0] = true;
                    }
                    return g;
                }
            });
            // Both beardifier cases share one flag and so one reason in the log.
            if (beardifierInSurface[0]) {
                beardifierInside[0] = true;
            }

            // Foreign classes are checked first, so when both apply that is the reason reported.
            if (!foreign.isEmpty()) {
                String why = "density function classes of other mods in the router: " + foreign;
                EvteTecOptimization.LOGGER.info(
                    "TerrainOpt: corner-column cache OFF for this world - {}", why);
                return new CornerTable(false, why);
            }
            if (beardifierInside[0]) {
                String why = "a beardifier inside an interpolated function";
                EvteTecOptimization.LOGGER.info(
                    "TerrainOpt: corner-column cache OFF for this world - {}", why);
                return new CornerTable(false, why);
            }

            // The empty reason marks a table that is on; the analyses below may still record why
            // their parts are off.
            CornerTable table = new CornerTable(true, "");

            // Solid-cell bound: records the noodle and vein toggle indices and the noodle bound in the table.
            if (com.evtetec.opt.OmgOpt.terrainSolidCells) {
                SkyCells.analyzeSolid(router, table);
                EvteTecOptimization.LOGGER.info("[Structure OMG solid cells] {}",
                    table.solidWhy == null
                        ? "the noise router has the expected shape (noodle toggle index "
                            + table.noodleIdx + " in [" + table.noodleMin + ", " + table.noodleMax
                            + "), vein toggle index " + table.veinIdx
                            + ", " + table.interpCount + " interpolators); noodle bound: "
                            + (table.noodleThickIdx >= 0
                                ? "thickness " + table.noodleThickIdx + ", ridges "
                                    + table.noodleAIdx + " and " + table.noodleBIdx
                                    + ", c = " + table.noodleC
                                : "not available (" + table.noodleWhy + ")")
                        : "OFF for this world - " + table.solidWhy);
            }

            // Sky cells are optional; without the knob they stay off.
            if (com.evtetec.opt.OmgOpt.terrainSkyCells) {
                table.skyWhy = SkyCells.analyze(router);
                if (table.skyWhy != null) {
                    EvteTecOptimization.LOGGER.info(
                        "[Structure OMG sky cells] OFF for this world - {}", table.skyWhy);
                } else {
                    EvteTecOptimization.LOGGER.info("[Structure OMG sky cells] the noise router has the expected shape: open-sky cells are answered by the aquifer alone");
                }
            }
            return table;
        } catch (RuntimeException | LinkageError e) {
            // An unexpected router shape must not break the world: the cache simply turns itself off.
            TerrainOpt.failOpen("corner-column gate", e);
            // A table built here is never pure, so the cache stays off for the whole world.
            return new CornerTable(false, e.toString());
        }
    }

    /** Density function classes of the vanilla families; anything else turns the cache off. */
    private static boolean allowed(String className) {
        // Prefix matches cover nested and anonymous classes of these families.
        return className.startsWith(LEVELGEN + "DensityFunctions$")
            || className.equals(LEVELGEN + "DensityFunctions")
            || className.equals(LEVELGEN + "synth.BlendedNoise")
            || className.startsWith(LEVELGEN + "NoiseRouterData");
    }
}
