// Stand-in for Mojang DataFixerUpper (serialization): JsonOps, only the members the mod uses.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
}
