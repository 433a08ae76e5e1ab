// Stand-in for Mojang DataFixerUpper (serialization): Codec, only the members the mod uses.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
