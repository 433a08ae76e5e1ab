/*
 * Turns a tree of target tests and height windows into the set of heights where the tree holds for
 * one state. Leaves ask the caller's LeafTest and yield everything or nothing, Height nodes yield
 * one window, and Not, All and Any combine child sets through complement, intersect and union. The
 * contains check then tests a single height against the result. Results can be the shared ALL or
 * NONE arrays or a child's own array, so they should not be written to.
 */
package com.evtetec.terrain;

import java.util.Arrays;

/**
 * Evaluates a tree of target tests to the set of heights at which it holds, for one state.
 *
 * <p>A height set is an {@code int[]} of sorted, disjoint, inclusive {@code [lo, hi]} pairs;
 * {@link #NONE} is empty and {@link #ALL} covers every int.
 */
public final class OreTargetTree {
    // Empty means no; otherwise sorted disjoint inclusive ranges. Touching ranges are merged by union.
    public static final int[] ALL = {Integer.MIN_VALUE, Integer.MAX_VALUE};
    public static final int[] NONE = new int[0];

    /** Answers a single leaf test for a state. */
    @FunctionalInterface
    public interface LeafTest<S> {
        /**
         * The test object is whatever was given to the Leaf; its meaning is up to the caller's
         * implementation.
         */
        boolean test(Object t, S s);
    }

    public static sealed abstract class Node {
        private Node() {
        }

        abstract <S> int[] eval(S s, LeafTest<S> t);
    }

    public static final class Leaf extends Node {
        final Object test;

        public Leaf(final Object test) {
            this.test = test;
        }

        <S> int[] eval(S s, LeafTest<S> t) {
            // A leaf test does not depend on height, so it yields every height or none.
            return t.test(test, s) ? ALL : NONE;
        }
    }

    /** Fixed height window {@code [min, max]}; empty when {@code min > max}. */
    public static final class Height extends Node {
        final int min, max;

        public Height(final int min, final int max) {
            this.min = min;
            this.max = max;
        }

        <S> int[] eval(S s, LeafTest<S> t) {
            // An inverted window such as min 5, max 3 gives the empty set rather than a malformed
            // range.
            return min <= max ? new int[] {min, max} : NONE;
        }
    }

    /** Complement of the child's height set. */
    public static final class Not extends Node {
        final Node child;

        public Not(final Node child) {
            this.child = child;
        }

        <S> int[] eval(S s, LeafTest<S> t) {
            return complement(child.eval(s, t));
        }
    }

    public static final class All extends Node {
        final Node[] kids;

        public All(final Node... kids) {
            // Cloning keeps later writes to the caller's array from changing the tree.
            this.kids = kids.clone();
        }

        <S> int[] eval(S s, LeafTest<S> t) {
            int[] acc = ALL;
            for (final Node k : kids) {
                acc = intersect(acc, k.eval(s, t));
                // An empty intersection cannot grow again, so the remaining children and their
                // leaf tests are skipped.
                if (acc.length == 0) return NONE;
            }
            return acc;
        }
    }

    public static final class Any extends Node {
        final Node[] kids;

        public Any(final Node... kids) {
            this.kids = kids.clone();
        }

        <S> int[] eval(S s, LeafTest<S> t) {
            int[] acc = NONE;
            for (final Node k : kids) acc = union(acc, k.eval(s, t));
            return acc;
        }
    }

    private OreTargetTree() {
    }

    public static <S> int[] evaluate(final Node tree, final S state, final LeafTest<S> tests) {
        return tree.eval(state, tests);
    }

    public static boolean contains(final int[] ranges, final int y) {
        for (int i = 0; i < ranges.length; i += 2) {
            // Ranges are sorted, so a height below this range's lo misses every later range; for
            // {0,5, 10,20} and 7, the second range fails this check.
            if (y < ranges[i]) return false;
            if (y <= ranges[i + 1]) return true;
        }
        return false;
    }

    static int[] complement(final int[] ranges) {
        if (ranges.length == 0) return ALL;
        final int[] out = new int[ranges.length + 2];
        int n = 0;
        // Tracked as a long so that hi + 1 past Integer.MAX_VALUE does not wrap; complementing
        // {0,5} gives {MIN,-1, 6,MAX}.
        long next = Integer.MIN_VALUE;
        for (int i = 0; i < ranges.length; i += 2) {
            if (ranges[i] > next) {
                out[n++] = (int) next;
                out[n++] = ranges[i] - 1;
            }
            next = (long) ranges[i + 1] + 1;
        }
        // When the last range ends at MAX_VALUE, next is 2^31 and no tail range is added.
        if (next <= Integer.MAX_VALUE) {
            out[n++] = (int) next;
            out[n++] = Integer.MAX_VALUE;
        }
        return n == 0 ? NONE : Arrays.copyOf(out, n);
    }

    static int[] intersect(final int[] a, final int[] b) {
        if (a.length == 0 || b.length == 0) return NONE;
        // Intersecting with ALL returns the other array itself, not a copy.
        if (a == ALL) return b;
        if (b == ALL) return a;
        final int[] out = new int[a.length + b.length];
        int n = 0, i = 0, j = 0;
        while (i < a.length && j < b.length) {
            final int lo = Math.max(a[i], b[j]);
            final int hi = Math.min(a[i + 1], b[j + 1]);
            if (lo <= hi) {
                out[n++] = lo;
                out[n++] = hi;
            }
            // Whichever range ends first cannot overlap anything further in the other list;
            // a={0,10}, b={5,7, 9,12} gives {5,7, 9,10}.
            if (a[i + 1] < b[j + 1]) {
                i += 2;
            } else {
                j += 2;
            }
        }
        return n == 0 ? NONE : Arrays.copyOf(out, n);
    }

    static int[] union(final int[] a, final int[] b) {
        if (a.length == 0) return b;
        if (b.length == 0) return a;
        if (a == ALL || b == ALL) return ALL;
        final int[] out = new int[a.length + b.length];
        int n = 0, i = 0, j = 0;
        while (i < a.length || j < b.length) {
            final int lo, hi;
            if (j >= b.length || i < a.length && a[i] <= b[j]) {
                lo = a[i];
                hi = a[i + 1];
                i += 2;
            } else {
                lo = b[j];
                hi = b[j + 1];
                j += 2;
            }
            // Touching ranges merge, so [0,3] and [4,8] become [0,8]; the long add avoids overflow
            // at MAX_VALUE.
            if (n > 0 && lo <= out[n - 1] + 1L) {
                if (hi > out[n - 1]) out[n - 1] = hi;
            } else {
                out[n++] = lo;
                out[n++] = hi;
            }
        }
        final int[] r = Arrays.copyOf(out, n);
        // A full cover becomes the ALL constant itself, so the identity checks in intersect and
        // union still apply.
        return r.length == 2 && r[0] == Integer.MIN_VALUE && r[1] == Integer.MAX_VALUE ? ALL : r;
    }
}
