// Stand-in for Mojang DataFixerUpper (serialization): MapCodec, a codec that writes its fields into a map; only the type the mod names.
package com.mojang.serialization;

public interface MapCodec<A> {
}
