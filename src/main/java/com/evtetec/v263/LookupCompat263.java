package com.evtetec.v263;

import com.evtetec.opt.LookupCompat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.minecraft.util.AbortableIterationConsumer;

/**
 * {@link LookupCompat} for Minecraft 26.3, where {@code accept} answers a
 * {@code net.minecraft.util.Continuation} (a class 26.2 lacks, and the marker GameVersion looks
 * for) instead of 26.2's nested one. The call and its {@code shouldAbort} are bound through method
 * handles on whatever {@code accept} returns, so this class names neither; when they cannot be bound
 * the constructor throws and VersionBridge leaves the indexed walks off.
 */
public final class LookupCompat263 implements LookupCompat {
    private final MethodHandle accept;
    private final MethodHandle shouldAbort;

    public LookupCompat263() throws ReflectiveOperationException {
        // getMethod finds the public accept(Object) whatever its declared return type.
        Method m = AbortableIterationConsumer.class.getMethod("accept", Object.class);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // The return is typed Object, so the invokeExact call site needs no return type name.
        accept = lookup.unreflect(m).asType(MethodType.methodType(Object.class, AbortableIterationConsumer.class, Object.class));
        // shouldAbort is found on the runtime return type of accept. The receiver is widened to
        // Object so it can take accept's result directly.
        shouldAbort = lookup.findVirtual(m.getReturnType(), "shouldAbort", MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
    }

    @Override
    public boolean acceptAndAborts(AbortableIterationConsumer consumer, Object entity) {
        try {
            // Both invokeExact casts must match the handle types exactly: (Object) for accept and
            // (boolean) for shouldAbort.
            return (boolean) shouldAbort.invokeExact((Object) accept.invokeExact(consumer, entity));
        } catch (RuntimeException | Error e) {
            // Unchecked throwables pass through as they are. Only checked ones are wrapped.
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
