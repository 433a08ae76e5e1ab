package com.evtetec.terrain;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Access to the {@code c2me$pieceArray} / {@code c2me$junctionArray} fields that c2me adds to
 * {@link Beardifier}. {@link #PRESENT} tells whether the fields exist; {@link #OK} is false only
 * when they exist but could not be hooked. Without the fields every accessor is a no-op.
 */
public final class C2meHook {
    public static final boolean PRESENT;
    public static final boolean OK;
    private static final VarHandle PIECES;
    private static final VarHandle JUNCTIONS;

    static {
        VarHandle p = null, j = null; boolean present = false;
        try {
            for (Field f : Beardifier.class.getDeclaredFields()) {
                // Either field alone marks c2me as present; both must then be hookable for OK.
                if (f.getName().equals("c2me$pieceArray") || f.getName().equals("c2me$junctionArray")) present = true;
            }
            if (present) {
                MethodHandles.Lookup lk = MethodHandles.privateLookupIn(Beardifier.class, MethodHandles.lookup());
                p = lk.findVarHandle(Beardifier.class, "c2me$pieceArray", Beardifier.Rigid[].class);
                j = lk.findVarHandle(Beardifier.class, "c2me$junctionArray", JigsawJunction[].class);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // fields present but not hookable: OK becomes false
            p = null; j = null;
        }
        PIECES = p; JUNCTIONS = j;
        PRESENT = present;
        // OK is true when the fields are absent, so callers only treat a present-but-unhooked
        // state as a failure.
        OK = !present || (p != null && j != null);
    }

    private C2meHook() {}

    public static Beardifier.Rigid[] pieces(Beardifier beardifier) {
        return PIECES == null ? null : (Beardifier.Rigid[]) PIECES.get(beardifier);
    }

    public static JigsawJunction[] junctions(Beardifier beardifier) {
        return JUNCTIONS == null ? null : (JigsawJunction[]) JUNCTIONS.get(beardifier);
    }

    public static void setArrays(Beardifier beardifier, Beardifier.Rigid[] pieces, JigsawJunction[] junctions) {
        // PIECES and JUNCTIONS are set together in the static block, so checking one covers both.
        if (PIECES == null) return;
        PIECES.set(beardifier, pieces);
        JUNCTIONS.set(beardifier, junctions);
    }

    public static void reset(Beardifier beardifier) {
        if (PIECES == null) return;
        // Typed null casts are needed so the VarHandle call matches the field types exactly.
        PIECES.set(beardifier, (Beardifier.Rigid[]) null);
        JUNCTIONS.set(beardifier, (JigsawJunction[]) null);
    }
}
