/*
 * Tests a LookupCompat bridge against the AbortableIterationConsumer the game has loaded. It takes
 * the CONTINUE and ABORT constants from the enum returned by accept and builds two proxy
 * consumers, each always answering one of them. The bridge passes only if it reports no abort for
 * the first and an abort for the second. checked wraps this test, passing a working bridge through
 * and logging an error and returning null for a failing one.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.util.AbortableIterationConsumer;

/**
 * Checks a {@link LookupCompat} bridge against the running game before it is used: a consumer
 * answering CONTINUE must not abort, one answering ABORT must.
 */
public final class LookupCompatProbe {
    private LookupCompatProbe() {
    }

    /**
     * Returns false for a null bridge, a non-enum return type, a missing constant, or any
     * Throwable, including linkage errors raised when the bridge's call does not match the loaded
     * classes.
     */
    public static boolean works(LookupCompat c) {
        if (c == null) {
            return false;
        }
        try {
            // Read CONTINUE and ABORT from the enum that accept() returns.
            Method accept = AbortableIterationConsumer.class.getMethod("accept", Object.class);
            Class<?> result = accept.getReturnType();
            Object foundContinue = null;
            Object foundAbort = null;
            Object[] constants = result.getEnumConstants();
            // getEnumConstants returns null when the return type is not an enum.
            if (constants == null) {
                return false;
            }
            for (Object o : constants) {
                String n = ((Enum<?>) o).name();
                if (n.equals("CONTINUE")) {
                    foundContinue = o;
                } else if (n.equals("ABORT")) {
                    foundAbort = o;
                }
            }
            if (foundContinue == null || foundAbort == null) {
                return false;
            }
            final Object cont = foundContinue;
            final Object abort = foundAbort;
            // Each handler returns its constant only for accept; calls to any other method on the
            // proxy return null.
            InvocationHandler keepGoing = (Object proxy, Method m, Object[] a)
                -> m.getName().equals("accept") ? cont : null;
            InvocationHandler stopHere = (Object proxy, Method m, Object[] a)
                -> m.getName().equals("accept") ? abort : null;
            // The proxies are defined in the interface's own loader, so the proxy class can see
            // the interface.
            ClassLoader loader = AbortableIterationConsumer.class.getClassLoader();
            AbortableIterationConsumer wouldContinue
                = (AbortableIterationConsumer) Proxy.newProxyInstance(loader,
                    new Class<?>[]{AbortableIterationConsumer.class}, keepGoing);
            AbortableIterationConsumer wouldAbort
                = (AbortableIterationConsumer) Proxy.newProxyInstance(loader,
                    new Class<?>[]{AbortableIterationConsumer.class}, stopHere);
            // Both checks must pass, so a bridge that always reports true or always reports false
            // fails; the entity is a bare Object because the proxies ignore their arguments.
            return !c.acceptAndAborts(wouldContinue, new Object())
                && c.acceptAndAborts(wouldAbort, new Object());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns {@code c} if it works, otherwise logs an error and returns null.
     */
    public static LookupCompat checked(LookupCompat c) {
        // A null bridge is passed through without an error being logged.
        if (c == null) {
            return null;
        }
        if (works(c)) {
            return c;
        }
        EvteTecOptimization.LOGGER.error(
            "[Structure OMG compat] the entity lookup bridge {} does not link against this game; the entity index stays off (the game's own lookup runs)",
            c.getClass().getName());
        return null;
    }
}
