// Stand-in for Mojang DataFixerUpper (serialization): DataResult, only the members the mod uses.
package com.mojang.serialization;

public class DataResult<R> {
    private final R result;

    public DataResult(R result) {
        this.result = result;
    }

    /**
     * Always returns the value; DataFixerUpper's getOrThrow throws when the result is an error.
     */
    public R getOrThrow() { return result; }
}
