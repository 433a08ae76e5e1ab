/*
 * Resolves the marker once, during class initialization, by reflecting over the nested classes of
 * DensityFunctions and storing the result in a static field.
 */
package com.evtetec.terrain;

import net.minecraft.world.level.levelgen.DensityFunctions;

/** The first constant of the enum nested in DensityFunctions that implements BeardifierOrMarker, or null. */
public final class BeardifierMarkerRef {

    /**
     * Null when no matching enum with a constant exists, so readers must handle null.
     */
    public static final DensityFunctions.BeardifierOrMarker INSTANCE = find();

    private static DensityFunctions.BeardifierOrMarker find() {
        for (Class<?> inner : DensityFunctions.class.getDeclaredClasses()) {
            if (inner.isEnum() && DensityFunctions.BeardifierOrMarker.class.isAssignableFrom(inner)) {
                Object[] c = inner.getEnumConstants();
                // Matching enums with no constants are skipped, and the search goes on.
                if (c != null && c.length > 0) return (DensityFunctions.BeardifierOrMarker) c[0];
            }
        }
        return null;
    }

    private BeardifierMarkerRef() {}
}
