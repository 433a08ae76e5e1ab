package com.evtetec.terrain;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.world.level.levelgen.Beardifier;

/**
 * Reflective access to the enhanced piece and junction lists that Moog's
 * structures adds to Beardifier. When those lists are empty they are set to
 * null, so only the vanilla lists remain in effect.
 */
public final class MoogsBeardifierPruner {

	private static final java.lang.invoke.MethodHandle GET_PIECES;
	private static final java.lang.invoke.MethodHandle SET_PIECES;
	private static final java.lang.invoke.MethodHandle GET_JUNCTIONS;
	private static final java.lang.invoke.MethodHandle SET_JUNCTIONS;
	public static final boolean PRESENT;

	static {
		java.lang.invoke.MethodHandle getPiecesHandle = null, setPiecesHandle = null, getJunctionsHandle = null, setJunctionsHandle = null;
		boolean present = false;
		try {
			Class<?> iface = Class.forName("com.finndog.moogs_structures.world.structures.terrainadaptation.beardifier.EnhancedBeardifierData",
				false, Beardifier.class.getClassLoader());
			java.lang.reflect.Method mGetP = null, mSetP = null, mGetJ = null, mSetJ = null;
			for (java.lang.reflect.Method m : iface.getMethods()) {
				if (m.getName().equals("moogs_structures_getEnhancedPieces")) mGetP = m;
				else if (m.getName().equals("moogs_structures_setEnhancedPieces")) mSetP = m;
				else if (m.getName().equals("moogs_structures_getEnhancedJunctions")) mGetJ = m;
				else if (m.getName().equals("moogs_structures_setEnhancedJunctions")) mSetJ = m;
			}
			// All four accessors are required; with any one missing PRESENT stays false and both
			// methods return false.
			if (mGetP != null && mSetP != null && mGetJ != null && mSetJ != null) {
				java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.publicLookup();
				getPiecesHandle = lookup.unreflect(mGetP);
				setPiecesHandle = lookup.unreflect(mSetP);
				getJunctionsHandle = lookup.unreflect(mGetJ);
				setJunctionsHandle = lookup.unreflect(mSetJ);
				present = true;
			}
		} catch (Throwable ignored) { }
		GET_PIECES = getPiecesHandle;
		SET_PIECES = setPiecesHandle;
		GET_JUNCTIONS = getJunctionsHandle;
		SET_JUNCTIONS = setJunctionsHandle;
		PRESENT = present;
	}

	private MoogsBeardifierPruner() {}

	/**
	 * Pure predicate (no mutation): true if both enhanced lists of the
	 * beardifier are null or empty. Returns false when Moog's structures is
	 * absent or any reflective call fails.
	 */
	public static boolean listsEmpty(Beardifier beardifier) {
		if (!PRESENT || beardifier == null) return false;
		try {
			Object p = GET_PIECES.invoke(beardifier);
			Object j = GET_JUNCTIONS.invoke(beardifier);
			// A non-collection value counts as not empty.
			boolean emptyPieces = p == null || (p instanceof Collection<?> cp && cp.isEmpty());
			boolean emptyJunctions = j == null || (j instanceof Collection<?> cj && cj.isEmpty());
			return emptyPieces && emptyJunctions;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Sets each enhanced list to null independently when it is an empty
	 * collection, and returns true only when both were null or empty.
	 * Returns false when Moog's structures is absent or any reflective call
	 * fails.
	 */
	public static boolean prune(Beardifier beardifier) {
		if (!PRESENT || beardifier == null) return false;
		try {
			boolean emptyPieces = true;
			Object p = GET_PIECES.invoke(beardifier);
			if (p instanceof Collection<?> cp) {
				if (!cp.isEmpty()) emptyPieces = false;
				else SET_PIECES.invoke(beardifier, (Object) null);
			} else if (p != null) emptyPieces = false;

			boolean emptyJunctions = true;
			// Junctions are read and pruned even when the pieces list was not empty, so an empty
			// junction list is still cleared.
			Object j = GET_JUNCTIONS.invoke(beardifier);
			if (j instanceof Collection<?> cj) {
				if (!cj.isEmpty()) emptyJunctions = false;
				else SET_JUNCTIONS.invoke(beardifier, (Object) null);
			} else if (j != null) emptyJunctions = false;

			return emptyPieces && emptyJunctions;
		} catch (Throwable ignored) {
			return false;
		}
	}
}
