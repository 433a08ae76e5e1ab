package com.evtetec.universal;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zero-config heuristic detector for structure generation mods.
 * Detects if we are currently running inside a structure generator by checking known
 * package prefixes or walking the stack.
 *
 * <p>Stack walking is expensive, so each thread walks at most once per tick, and only
 * after {@value #BURST_THRESHOLD} block operations in that tick. When a walk finds no
 * candidate caller, stack walking pauses for 20 ticks.
 */
public final class UniversalStructureDetector {

    // Package prefixes of known structure generator mods
    private static final Set<String> PROTECTED_STRUCTURE_PACKAGES = ConcurrentHashMap.newKeySet();
    // Classes confirmed as structure generators, by package prefix or stack walk
    private static final Set<Class<?>> DETECTED_GENERATOR_CLASSES = ConcurrentHashMap.newKeySet();

    // Minimum block operations per single server tick before a stack walk
    private static final int BURST_THRESHOLD = 30;

    // Per-thread state for the current tick
    private static final ThreadLocal<TickTracker> TICK_TRACKER = ThreadLocal.withInitial(TickTracker::new);
    public static class TickTracker {
        public int blockCount = 0;
        public long tickStartTime = 0;
        public boolean inModGenerator = false;
        public boolean inspectedThisTick = false;
        public Class<?> activeGeneratorClass = null;

        public void reset() {
            blockCount = 0;
            tickStartTime = System.nanoTime();
            inModGenerator = false;
            inspectedThisTick = false;
            activeGeneratorClass = null;
            // Every thread's reset increments this shared counter with a non-atomic update on a
            // volatile.
            globalTickCounter++;
        }
    }

    private static volatile long cooldownUntilTick = 0;
    private static volatile long globalTickCounter = 0;

    static {
        PROTECTED_STRUCTURE_PACKAGES.add("com.greymerk.roguelike");
        PROTECTED_STRUCTURE_PACKAGES.add("atomicstryker.battletowers");
        PROTECTED_STRUCTURE_PACKAGES.add("org.valkyrienskies");
        PROTECTED_STRUCTURE_PACKAGES.add("com.dungeonmod");
    }

    /** Returns the current thread's per-tick tracker. */
    public static TickTracker getTracker() {
        return TICK_TRACKER.get();
    }

    /**
     * Fast check against the detected classes and the known package prefixes.
     * Returns true if the caller class belongs to a known generator.
     */
    public static boolean isSlowStructureGenerator(Class<?> caller) {
        if (caller == null) return false;
        if (DETECTED_GENERATOR_CLASSES.contains(caller)) return true;

        // Fast package-prefix check
        String name = caller.getName();
        for (String pkg : PROTECTED_STRUCTURE_PACKAGES) {
            if (name.startsWith(pkg)) {
                // The matched class is cached so later checks hit the set lookup first.
                DETECTED_GENERATOR_CLASSES.add(caller);
                return true;
            }
        }
        return false;
    }

    /** Returns whether the class name starts with one of the bypassed prefixes. */
    private static boolean isBypassed(String className) {
        for (String prefix : FAST_BYPASS_PREFIXES) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Walks the current stack to find the true caller of this structure TICK.
     * If it finds an unknown mod class, it marks it as an active generator for this tick.
     */
    public static boolean checkAndDetectCaller() {
        TickTracker tracker = TICK_TRACKER.get();


        // Fast path 1: internal gates
        if (tracker.inModGenerator) return true;
        if (StructureCallerContext.isCurrentThreadInStructure()) {
            tracker.inModGenerator = true;
            return true;
        }

        // Fast path 2: block count gate
        tracker.blockCount++;
        // The counter is per thread and reset only by TickTracker.reset(), so without a reset per
        // tick this gate stays open after the 30th operation.
        if (tracker.blockCount < BURST_THRESHOLD) return false;

        // Slow path: Once per tick burst, walk the stack
        if (tracker.inspectedThisTick) return false;
        // cooldownUntilTick is shared across threads, so one thread's failed walk pauses walking
        // on all threads.
        if (globalTickCounter < cooldownUntilTick) return false;

        tracker.inspectedThisTick = true;

        // RETAIN_CLASS_REFERENCE is required for getDeclaringClass
        StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
        Class<?> caller = walker.walk(frames -> frames
            .map(StackWalker.StackFrame::getDeclaringClass)
            .filter(clazz -> clazz != UniversalStructureDetector.class && !isBypassed(clazz.getName()))
            .findFirst()
            .orElse(null));

        if (caller != null) {
            DETECTED_GENERATOR_CLASSES.add(caller);
            tracker.inModGenerator = true;
            tracker.activeGeneratorClass = caller;
            System.out.println("[Structure OMG] Auto-detected slow structure generator mod: " + caller.getName());
            return true;
        }


        // globalTickCounter advances in reset(), so the cooldown counts resets across all threads,
        // not server ticks.
        cooldownUntilTick = globalTickCounter + 20; // 20-tick cooldown on failure

        return false;
    }

    // Package prefixes that are never treated as a generator caller
    private static final String[] FAST_BYPASS_PREFIXES = {
        "net.minecraft.",
        "com.evtetec.",
        "net.caffeinemc.mods.lithium.",
        "com.epherical.croptopia.",
        "com.ishland.c2me.",
        "net.Pandarix.",
        "java.",
        "jdk.",
        "org.spongepowered.",
        "com.mojang."
    };

    /**
     * Returns the set of classes we've determined are structure generators.
     */
    public static Set<Class<?>> getDetectedClasses() {
        return Collections.unmodifiableSet(DETECTED_GENERATOR_CLASSES);
    }
}
