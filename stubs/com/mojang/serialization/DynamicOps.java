// Stand-in for Mojang DataFixerUpper (serialization): DynamicOps, only the members the mod uses.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
