// Stand-in for Roguelike Dungeons: Config (no configuration file here: nothing is set), only the members the mod uses.
package com.greymerk.roguelike.config;

import java.util.Optional;

public class Config {
    public static final String BELOW_SEA_LEVEL = "below_sea_level";
    public static final String ROOMS_PER_LEVEL = "rooms_per_level";

    public static boolean ofBoolean(String key) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }

    public static Optional<Integer> ofInteger(String key) {
        throw new UnsupportedOperationException("Roguelike Dungeons is not installed here");
    }
}
