/*
 * Reflects once per resolver class and caches whether it leaves the four-int getBiomesWithin
 * unoverridden.
 */
package com.evtetec.v263;

import net.minecraft.world.level.biome.BiomeResolver;

/** Caches, per resolver class, whether getBiomesWithin is the default inherited from BiomeResolver. */
public final class ResolverGuard {
    private static final ClassValue<Boolean> DEFAULT_REGION = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also returns inherited public methods, so an unoverridden one reports
                // BiomeResolver as its declaring class.
                var method = type.getMethod(
                        "getBiomesWithin", int.class, int.class, int.class, int.class);
                return method.getDeclaringClass() == BiomeResolver.class;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Any lookup failure is cached as false, the same answer as an override.
                return Boolean.FALSE;
            }
        }
    };

    private ResolverGuard() {}

    public static boolean defaultRegion(BiomeResolver resolver) {
        return DEFAULT_REGION.get(resolver.getClass());
    }
}
