package com.evtetec.universal;

/**
 * Context tracking for structure generation call stacks.
 * Uses a nesting counter to handle reentrant structure generation (e.g., mod A's generation
 * triggers mod B's structure placement from a chunk load).
 * Must always be cleared in a finally block.
 */
public final class StructureCallerContext {

    /** Context types. */
    public static final int NONE = 0;
    public static final int STRUCTURE = 1;
    public static final int FEATURE = 2;

    private StructureCallerContext() {}

    // Use ThreadLocal wrapping an int array to avoid new allocations on the hot path.
    private static final ThreadLocal<int[]> STATE =
        ThreadLocal.withInitial(() -> new int[3]); // [0] = contextType, [1] = depth, [2] = type before outermost enterStructure

    /** Returns true if the current thread is inside a structure generation context. */
    public static boolean isCurrentThreadInStructure() {
        return STATE.get()[0] != NONE;
    }

    /** Returns the current context type (NONE, STRUCTURE, or FEATURE). */
    public static int get() {
        return STATE.get()[0];
    }

    /** Manually increment depth for hook use. Pair with exitStructure() in finally block. */
    public static void enterStructure() {
        int[] s = STATE.get();
        if (s[1] <= 0) { s[2] = s[0]; }
        s[1]++;
        // The type is set to STRUCTURE on every enter, overwriting any type set through
        // enter(int).
        s[0] = STRUCTURE;
    }

    /** Manually decrement depth for hook use. Must be paired with enterStructure(). */
    public static void exitStructure() {
        int[] s = STATE.get();
        // Depth never goes below 0, so an extra exit is harmless; the type reverts to the one in
        // effect before the outermost enter only when the outermost exit occurs.
        if (--s[1] <= 0) { s[0] = s[1] == 0 ? s[2] : NONE; s[1] = 0; }
    }

    /**
     * Enter a context of the given type. Supports nesting — returns a scope that must
     * be closed via try-with-resources.
     */
    public static Scope enter(int contextType) {
        // This path only swaps the type and does not touch the depth counter used by
        // enterStructure/exitStructure.
        int[] s = STATE.get();
        int prev = s[0];
        s[0] = contextType;
        return new Scope(prev);
    }

    /** Forcefully clear all tracking state for the current thread. Used by hooks. */
    public static void clear() {
        int[] s = STATE.get();
        s[0] = NONE;
        s[1] = 0;
    }

    /** Reset state for the current thread. Alias for clear(). */
    public static void forceReset() {
        clear();
    }

    /** Closeable scope that restores the previous context on close. */
    public static final class Scope implements AutoCloseable {
        private final int previous;
        private boolean closed = false;

        public Scope(int previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing twice restores the previous type only once, so a second close cannot clobber
            // a newer context.
            if (!closed) {
                closed = true;
                // Restore happens on the calling thread's state; closing from another thread would
                // change that thread's context instead.
                STATE.get()[0] = previous;
            }
        }
    }
}
